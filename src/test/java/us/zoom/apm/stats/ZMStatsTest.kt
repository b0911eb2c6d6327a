/*
 * Checks the background sampling of ZMStats: each refresh yields a process sample and a memory
 * sample, reported to refresh listeners, and the JSON exposed afterwards. A single listener object
 * counts samples with latches that every wait replaces. Each test first lets the start-up samples
 * settle before adding that listener. The tests wait in real time, so some take several seconds.
 */
package us.zoom.apm.stats

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZMStatsTest {

    /** Counts the samples down; added once, after the app start's first samples are done. */
    private object Samples : ZMStats.RefreshListener {
        /**
         * Volatile because waits swap in new latches while callbacks, possibly on other threads,
         * count down whichever latch is current.
         */
        @Volatile var proc = CountDownLatch(1)
        @Volatile var mem = CountDownLatch(1)

        override fun onProcRefresh() = proc.countDown()
        override fun onMemRefresh() = mem.countDown()
    }

    /** Runs action and waits until the process and the memory samples after it are done. */
    private fun awaitSamples(action: () -> Unit) {
        // New latches go in before action runs, so a callback that came before it can't satisfy
        // this wait.
        Samples.proc = CountDownLatch(1)
        Samples.mem = CountDownLatch(1)
        action()
        assertTrue(Samples.proc.await(10, TimeUnit.SECONDS))
        assertTrue(Samples.mem.await(10, TimeUnit.SECONDS))
    }

    @Before
    fun listen() {
        // lets the samples that the app's start posted finish, so that the latches count the test's own
        Thread.sleep(500)
        ZMStats.addRefreshListener(Samples)
    }

    @Test
    fun appStartSamplesProcessAndMemory() {
        awaitSamples { ZMStats.triggerRefresh() }
        // the process chain samples again after 5 s, the memory chain only after 20 s
        Samples.proc = CountDownLatch(1)
        Samples.mem = CountDownLatch(1)
        SystemClock.sleep(5_000)
        assertTrue(Samples.proc.await(2, TimeUnit.SECONDS))
        // A count still at 1 shows that no memory sample came within the process chain's interval.
        assertEquals(1, Samples.mem.count)

        val proc = ZMStats.procStatsJson
        assertTrue(proc.getInt("threadCount") > 0)
        assertTrue(proc.getInt("fdCount") > 0)
        assertTrue(proc.getString("state").isNotEmpty())
        assertTrue(ZMStats.memStatsJson.getLong("javaTotalMemory") > 0)
        assertEquals(Runtime.getRuntime().availableProcessors(), ZMStats.getDeviceInfoJson().getInt("cpuCores"))
    }

    @Test
    fun refreshIfDueWaitsTwoSecondsAfterASample() {
        awaitSamples { ZMStats.triggerRefresh() }
        // A request right after a sample is refused; after 2.1 s, 100 ms past the interval, it is
        // accepted and samples again.
        assertFalse(ZMStats.refreshIfDue())

        Thread.sleep(2100)
        awaitSamples { assertTrue(ZMStats.refreshIfDue()) }
    }

    @Test
    fun removingAListenerDuringANotificationKeepsSampling() {
        val inside = CountDownLatch(1)
        val release = CountDownLatch(1)
        val blocking = object : ZMStats.RefreshListener {
            override fun onProcRefresh() {
                inside.countDown()
                // Holds the notifying thread inside the callback for up to 10 s, so the removal
                // below happens mid-notification.
                release.await(10, TimeUnit.SECONDS)
            }
            override fun onMemRefresh() {}
        }
        ZMStats.addRefreshListener(blocking)
        ZMStats.triggerRefresh()
        assertTrue(inside.await(10, TimeUnit.SECONDS))
        ZMStats.removeRefreshListener(blocking)
        release.countDown()

        // Sampling must still reach Samples after the blocked notification ends.
        awaitSamples { ZMStats.triggerRefresh() }
    }

    @Test
    fun deviceLevelFollowsMemoryAndCores() {
        val context = RuntimeEnvironment.getApplication()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val gib = 1L shl 30
        // Only the 3 GiB level depends on cores: it is 3 with four or more cores and 2 otherwise.
        val threeGibLevel = if (Runtime.getRuntime().availableProcessors() >= 4) 3 else 2
        // Each row sets total memory, refreshes and expects a level: 8 GiB gives 5, 6 gives 4, 4
        // gives 3 and 1 gives 1.
        for ((totalMem, level) in listOf(8 * gib to 5, 6 * gib to 4, 4 * gib to 3, 3 * gib to threeGibLevel, gib to 1)) {
            shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().also { it.totalMem = totalMem })
            awaitSamples { ZMStats.scheduleDeviceRefresh(context) }
            assertEquals(level, ZMStats.getDeviceInfoJson().getInt("level"))
        }
    }
}
