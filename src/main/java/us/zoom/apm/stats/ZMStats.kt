/*
 * Samples device, process and memory statistics for the current app process on a dedicated
 * background looper, storing results in the shared deviceStats, procStats and memStats holders.
 * scheduleDeviceRefresh posts a one-time device survey (CPU affinity, cpufreq policies, memory
 * limits, build info, level) and then starts two self-rescheduling sampling chains. The process
 * chain repeats every 5 seconds and the memory chain every 20 seconds. Every read and write of the
 * sampling state happens on the worker thread, and registered listeners are notified there after
 * each sample. Callers read the results as JSON through the getters.
 */
package us.zoom.apm.stats

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArrayList
import us.zoom.libtools.utils.ZmDeviceUtils
import us.zoom.proguard.AppContextProvider
import us.zoom.proguard.DeviceStatsInfo
import us.zoom.proguard.MemStatsInfo
import us.zoom.proguard.ProcStatsInfo
import us.zoom.proguard.ZmLogger

object ZMStats {
    private const val TAG = "APM-PerfStats"

    private const val CPUFREQ_PATH = "/sys/devices/system/cpu/cpufreq"

    /**
     * All sampling work is posted to this thread's looper, so proc, memory and device refreshes
     * run one at a time in post order.
     */
    private val workerThread = HandlerThread(TAG).apply { start() }
    private val handler = Handler(workerThread.looper)

    private const val cpuStatsEnabled: Boolean = true

    private const val procStatsEnabled: Boolean = true

    /**
     * default proc sample interval
     */
    private const val procRefreshDelayMs: Long = 5L * 1000 // 5 seconds

    /**
     * default memory sample interval
     */
    private const val memRefreshDelayMs: Long = 20L * 1000 // 20 seconds

    /**
     * refreshIfDue refuses to restart sampling if any chain finished a sample less than this long
     * ago.
     */
    private const val minRefreshIntervalMs: Long = 2L * 1000 // 2 seconds

    // value = 1024 * 1024
    private const val MEGABYTE: Long = 1_048_576L
    // value = 1024
    private const val KILOBYTE: Long = 1_024L
    // value = 1024 * 1024
    private const val MEGABYTE_BYTES: Long = 1_048_576L

    interface RefreshListener {
        fun onProcRefresh()
        fun onMemRefresh()
    }

    /**
     * Filled by readCpuAffinity and consulted by both frequency sums to count only the CPUs in
     * this list.
     */
    private val onlineCpus: MutableList<Int> = mutableListOf()

    /**
     * Sum of maxFreq × affected CPU count over every readable policy; used as the denominator of
     * cpuFreqUsage.
     */
    private var totalCpuMaxFreq = 0L
    /**
     * Same sum, but counting only affected CPUs that appear in onlineCpus; used as the denominator
     * of onlineCpuFreqUsage.
     */
    private var affectedCpuMaxFreq = 0L

    /**
     * Stamped at the end of each proc or memory sample; 0 means no sample has completed yet.
     */
    private var lastRefreshTime = 0L
    /**
     * Set once a policy lacks scaling_cur_freq, after which updateCpuFreqUsage returns immediately
     * on every later sample.
     */
    private var cpuCurFreqMissing = false

    /**
     * Keyed by the cpufreq directory entry name, so updateCpuFreqUsage can match each
     * current-frequency file back to its max frequency and CPU list.
     */
    private val cpuPolicies = mutableMapOf<String, CpuPolicy>()

    private val pid: Int by lazy { Process.myPid() }

    // kept as single instances so removeCallbacks can match the posted runnables
    private val procRefreshTask = Runnable { scheduleProcRefresh() }
    private val memRefreshTask = Runnable { scheduleMemRefresh() }

    /**
     * Listeners are invoked on the worker thread from the two schedule functions; callers add and
     * remove them from any thread, so each notification goes through a snapshot of the list.
     */
    private val refreshListeners = CopyOnWriteArrayList<RefreshListener>()

    /**
     * The device survey is posted before triggerRefresh's task, so on the same looper it runs
     * first and cpuPolicies and onlineCpus are filled before the first frequency sample.
     */
    fun scheduleDeviceRefresh(context: Context) {
        handler.post { refreshDeviceInfo(context) }
        triggerRefresh()
    }

    fun addRefreshListener(listener: RefreshListener) {
        if (listener in refreshListeners) return
        refreshListeners.add(listener)
    }

    fun removeRefreshListener(listener: RefreshListener) {
        refreshListeners.remove(listener)
    }

    /**
     * Example: with the last sample at 10 000 ms and now at 11 500 ms, the gap of 1 500 ms is
     * under 2 000 ms, so it returns false. At 12 000 ms it cancels the pending delayed samples and
     * posts fresh ones, returning true.
     */
    fun refreshIfDue(): Boolean {
        val now = System.currentTimeMillis()
        if (lastRefreshTime != 0L && now - lastRefreshTime < minRefreshIntervalMs) {
            return false
        }

        cancelPendingRefresh()
        triggerRefresh()
        return true
    }

    /**
     * Runs one proc sample and one memory sample right away on the worker thread. Each then
     * reposts itself, which starts or restarts both periodic chains.
     */
    fun triggerRefresh() {
        handler.post {
            scheduleProcRefresh()
            scheduleMemRefresh()
        }
    }

    /**
     * Removes only the delayed chain runnables; a triggerRefresh task that is already queued still
     * runs and restarts both chains.
     */
    fun cancelPendingRefresh() {
        handler.removeCallbacks(procRefreshTask)
        handler.removeCallbacks(memRefreshTask)
    }

    // region device statistics

    private fun readCpuAffinity() = readProcLines("status") { line ->
        parsePrefixedValue(line, "Cpus_allowed:") { text ->
            val allowList = mutableListOf<Int>()
            // The text is a hexadecimal mask in comma-separated groups, highest CPUs first; each
            // set bit records its position as a CPU index, so "3" gives CPUs 0 and 1.
            val mask = BigInteger(text.replace(",", ""), 16)
            for (index in 0 until mask.bitLength()) {
                if (mask.testBit(index)) allowList.add(index)
            }
            onlineCpus.addAll(allowList)
        }
    }

    /**
     * Walks each cpufreq policy directory, skipping any without readable cpuinfo_max_freq or
     * affected_cpus, and records its CPU list and max frequency.
     */
    private fun readCpuFreqPolicies() {
        File(CPUFREQ_PATH).list()?.forEach { policyName ->
            val maxFreqFile = File("${CPUFREQ_PATH}/$policyName/cpuinfo_max_freq")
            if (!maxFreqFile.exists() || !maxFreqFile.canRead()) {
                ZmLogger.warn(TAG, "can not read max freq from ${maxFreqFile.absolutePath}")
                return@forEach
            }

            val maxFreq = readLongFile(maxFreqFile)

            val affectedCpusFile = File("${CPUFREQ_PATH}/$policyName/affected_cpus")
            if (!affectedCpusFile.exists() || !affectedCpusFile.canRead()) {
                ZmLogger.warn(TAG, "can not read affected cpu list from ${affectedCpusFile.absolutePath}")
                return@forEach
            }

            // affected_cpus is a space-separated list of CPU numbers; a non-numeric token throws
            // and aborts the whole device survey through refreshDeviceInfo's catch.
            val affectedCpus = parseIntList(affectedCpusFile.readText(), " ")

            cpuPolicies[policyName] = CpuPolicy(policyName, affectedCpus, maxFreq)

            // Example: 4 CPUs at 1 800 000 plus 4 CPUs at 2 400 000 gives 16 800 000.
            totalCpuMaxFreq += maxFreq * affectedCpus.size
            // Relies on readCpuAffinity having run first; with an empty onlineCpus this stays 0
            // and onlineCpuFreqUsage is never set.
            affectedCpuMaxFreq += maxFreq * affectedCpus.count { onlineCpus.contains(it) }
        }
    }

    /**
     * Storage sizes come as (total, available) pairs from ZmDeviceUtils.
     */
    private fun readDeviceBuildInfo() {
        deviceStats.brand = Build.BRAND
        deviceStats.board = Build.BOARD
        deviceStats.manufacturer = Build.MANUFACTURER
        deviceStats.sdkInt = Build.VERSION.SDK_INT
        deviceStats.supportedAbis = Arrays.toString(Build.SUPPORTED_ABIS)

        deviceStats.cpuCores = ZmDeviceUtils.getCpuCores()
        val rom = ZmDeviceUtils.getRomStorageSize()
        deviceStats.romTotalSize = rom.first
        deviceStats.romAvailableSize = rom.second
        val sdcard = ZmDeviceUtils.getSDCardStorageSize()
        deviceStats.sdCardTotalSize = sdcard.first
        deviceStats.sdCardAvailableSize = sdcard.second
    }

    val deviceStats = DeviceStatsInfo()

    fun getDeviceInfoJson(): JSONObject {
        return deviceStats.toJson()
    }

    /**
     * collect proc statistics
     */
    private fun readProcStat() {
        // Fields follow the /proc/[pid]/stat layout after a split on spaces: index 2 state, 9
        // minor faults, 11 major faults, 17 priority, 19 thread count.
        readProcText("stat") { text ->
            // split by " "
            val stats = text.split(" ")
            procStats.state = stats[2]
            procStats.minorFaults = stats[9].toLong()
            procStats.majorFaults = stats[11].toLong()
            procStats.priority = stats[17].toInt()
            procStats.threadCount = stats[19].toInt()
        }

        // Each line is tested against all four keys, and a value is taken only from a line that
        // starts with that key.
        readProcLines("sched") { line ->
            parseDelimitedValue(line, "se.statistics.iowait_sum", ':') {
                procStats.iowaitSum = it.toFloat()
            }
            parseDelimitedValue(line, "se.statistics.iowait_count", ':') {
                procStats.iowaitCount = it.toInt()
            }
            parseDelimitedValue(line, "nr_voluntary_switches", ':') {
                procStats.voluntarySwitches = it.toInt()
            }
            parseDelimitedValue(line, "nr_involuntary_switches", ':') {
                procStats.involuntarySwitches = it.toInt()
            }
        }
    }

    /**
     * Computes current frequency weighted by CPU count as a percentage of the weighted max.
     * Example: policies with 4 CPUs at max 1 800 000 and 4 at max 2 400 000, currently at 900 000
     * and 2 400 000, give 13 200 000 / 16 800 000 × 100, which is 78.
     */
    private fun updateCpuFreqUsage() {
        if (cpuCurFreqMissing) {
            return
        }

        val policyNames = File(CPUFREQ_PATH).list() ?: return
        var totalCurFreq = 0L
        var onlineCurFreq = 0L
        policyNames.forEach { policyName ->
            val curFreqFile = File("${CPUFREQ_PATH}/$policyName/scaling_cur_freq")
            if (!curFreqFile.exists()) {
                ZmLogger.warn(TAG, "can not read cur freq from ${curFreqFile.absolutePath}")
                cpuCurFreqMissing = true
                // This return leaves the whole function, so neither percentage is updated in this
                // sample.
                return
            }
            val curFreq = readLongFile(curFreqFile)

            val policy = cpuPolicies[policyName]
            // Happens for a policy that was skipped or unreadable during the device survey; the
            // sample keeps the previous percentages.
            if (policy == null) {
                ZmLogger.error(TAG, "no policy for $policyName")
                return
            }

            totalCurFreq += policy.affected.size * curFreq
            onlineCurFreq += curFreq * policy.affected.count { onlineCpus.contains(it) }
        }

        // Zero denominators mean the survey found no usable policy, and the old value is kept
        // rather than dividing by zero.
        if (totalCpuMaxFreq != 0L) {
            procStats.cpuFreqUsage = (totalCurFreq.toFloat() / totalCpuMaxFreq * 100).toInt()
        }
        if (affectedCpuMaxFreq != 0L) {
            procStats.onlineCpuFreqUsage = (onlineCurFreq.toFloat() / affectedCpuMaxFreq * 100).toInt()
        }
    }

    /**
     * 获取进程打开文件描述符数量
     */
    private fun readFdCount() {
        // Counts the entries in the fd directory; if the directory cannot be listed, 0 is stored.
        procStats.fdCount = File("/proc/$pid/fd").list()?.size ?: 0
    }

    val procStats = ProcStatsInfo()
    val memStatsJson: JSONObject
        get() = memStats.toJson()
    val procStatsJson: JSONObject
        get() = procStats.toJson()

    val memStats = MemStatsInfo()

    /**
     * 刷新内存状态
     */
    private fun refreshMemoryStats() {
        // getMemoryStat values are kilobyte strings, so dividing by KILOBYTE gives megabytes. For
        // example, "204800" becomes 200.
        timeSection("mem") {
            try {
                val debugMemoryInfo = Debug.MemoryInfo()
                Debug.getMemoryInfo(debugMemoryInfo)
                // An absent stat yields a value that fails toLong, and the catch then skips every
                // later field in this sample.
                memStats.totalPss = debugMemoryInfo.getMemoryStat("summary.total-pss").toLong() / KILOBYTE
                memStats.javaHeap = debugMemoryInfo.getMemoryStat("summary.java-heap").toLong() / KILOBYTE
                memStats.nativeHeap = debugMemoryInfo.getMemoryStat("summary.native-heap").toLong() / KILOBYTE
                memStats.graphics = debugMemoryInfo.getMemoryStat("summary.graphics").toLong() / KILOBYTE

                // sum
                memStats.totalSharedDirty = debugMemoryInfo.totalSharedDirty / KILOBYTE
                memStats.totalPrivateDirty = debugMemoryInfo.totalPrivateDirty / KILOBYTE

                // dalvik
                memStats.dalvikPss = debugMemoryInfo.dalvikPss / KILOBYTE
                memStats.dalvikSharedDirty = debugMemoryInfo.dalvikSharedDirty / KILOBYTE
                memStats.dalvikPrivateDirty = debugMemoryInfo.dalvikPrivateDirty / KILOBYTE

                // native
                memStats.nativePss = debugMemoryInfo.nativePss / KILOBYTE
                memStats.nativeSharedDirty = debugMemoryInfo.nativeSharedDirty / KILOBYTE
                memStats.nativePrivateDirty = debugMemoryInfo.nativePrivateDirty / KILOBYTE

                // other
                memStats.otherPss = debugMemoryInfo.otherPss / KILOBYTE
                memStats.otherSharedDirty = debugMemoryInfo.otherSharedDirty / KILOBYTE
                memStats.otherPrivateDirty = debugMemoryInfo.otherPrivateDirty / KILOBYTE

                // native heap
                memStats.nativeHeapFree = Debug.getNativeHeapFreeSize() / MEGABYTE
                memStats.nativeHeapSize = Debug.getNativeHeapSize() / MEGABYTE
                memStats.nativeHeapAllocated = Debug.getNativeHeapAllocatedSize() / MEGABYTE

                // java 堆内存
                memStats.javaMaxMemory = Runtime.getRuntime().maxMemory() / MEGABYTE
                memStats.javaFreeMemory = Runtime.getRuntime().freeMemory() / MEGABYTE
                memStats.javaTotalMemory = Runtime.getRuntime().totalMemory() / MEGABYTE
                // Derived from the already-rounded megabyte values, so it can differ by 1 from the
                // exact byte difference divided by MEGABYTE.
                memStats.javaUsedMemory = memStats.javaTotalMemory - memStats.javaFreeMemory

                // gc
                memStats.gcCount = Debug.getRuntimeStat("art.gc.gc-count").toInt()

                memStats.gcTime = Debug.getRuntimeStat("art.gc.gc-time").toLong()

                memStats.blockingGcCount = Debug.getRuntimeStat("art.gc.blocking-gc-count").toInt()

                memStats.blockingGcTime = Debug.getRuntimeStat("art.gc.blocking-gc-time").toLong()

                // system memory
                val memoryInfo = ActivityManager.MemoryInfo()
                // If the service is unavailable, memoryInfo keeps its default zeros, and the
                // system totals and lowMemory are written from those.
                (AppContextProvider.getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                    ?.getMemoryInfo(memoryInfo)
                memStats.systemTotalMem = memoryInfo.totalMem / MEGABYTE
                memStats.systemAvailMem = memoryInfo.availMem / MEGABYTE
                memStats.lowMemory = memoryInfo.lowMemory
            } catch (e: Exception) {
                ZmLogger.error(TAG, "failed to refresh memory statistics: ${e.stackTraceToString()}")
            }
        }
        ZmLogger.debug(TAG, memStats.toLogString())
    }

    /**
     * Samples first, then replaces any pending memory runnable with one due in 20 seconds, so only
     * one memory sample is ever queued.
     */
    private fun scheduleMemRefresh() {
        refreshMemoryStats()
        handler.removeCallbacks(memRefreshTask)
        handler.postDelayed(memRefreshTask, memRefreshDelayMs)
        lastRefreshTime = System.currentTimeMillis()
        refreshListeners.forEach { it.onMemRefresh() }
    }

    /**
     * 刷新进程状态
     */
    private fun refreshProcStats() {
        timeSection("proc") {
            try {
                readProcStat()
                updateCpuFreqUsage()
                readFdCount()
            } catch (e: Exception) {
                ZmLogger.error(TAG, "failed to refresh process statistics: ${e.stackTraceToString()}")
            }
        }
        ZmLogger.debug(TAG, procStats.toString())
    }

    /**
     * Same pattern as scheduleMemRefresh with a 5-second delay; lastRefreshTime ends up holding
     * whichever chain finished most recently.
     */
    private fun scheduleProcRefresh() {
        refreshProcStats()
        handler.removeCallbacks(procRefreshTask)
        handler.postDelayed(procRefreshTask, procRefreshDelayMs)
        lastRefreshTime = System.currentTimeMillis()
        refreshListeners.forEach { it.onProcRefresh() }
    }

    /**
     * value is the number stored in deviceStats.level; higher means a stronger device, and -1 is
     * unknown.
     */
    enum class LEVEL(val value: Int) {
        /**
         * 极好
         */
        BEST(5),

        /**
         * 高级
         */
        HIGH(4),

        /**
         * 中级
         */
        MIDDLE(3),

        /**
         * 低级
         */
        LOW(2),

        /**
         * 差
         */
        BAD(1),

        UN_KNOW(-1)
    }

    /**
     * Depends on collectMemoryLimits (totalMem) and readDeviceBuildInfo (cpuCores) having run
     * earlier in the same survey.
     */
    private fun updateDeviceLevel() {
        val ramSize: Long = deviceStats.totalMem
        val cpuCount: Int = deviceStats.cpuCores

        // Thresholds are in bytes of total RAM. Example: 3 GiB falls into the 2 GiB branch, giving
        // MIDDLE with 8 cores, LOW with 2 cores and UN_KNOW when the core count is 0.
        val deviceLevel = when {
            ramSize >= 8_589_934_592L -> LEVEL.BEST // 8 GB
            ramSize >= 6_442_450_944L -> LEVEL.HIGH // 6 GB
            ramSize >= 4_294_967_296L -> LEVEL.MIDDLE // 4 GB
            ramSize >= 2_147_483_648L -> when { // 2 GB
                cpuCount >= 4 -> LEVEL.MIDDLE
                cpuCount > 0 -> {
                    LEVEL.LOW
                }

                else -> {
                    LEVEL.UN_KNOW
                }
            }

            // Anything from 0 up to just under 2 GiB, including a zero totalMem from a missing
            // ActivityManager, is rated BAD.
            ramSize >= 0L -> LEVEL.BAD
            else -> LEVEL.UN_KNOW
        }

        deviceStats.level = deviceLevel.value
    }

    /**
     * Stores raw byte values, unlike the megabyte values in memStats.
     */
    private fun collectMemoryLimits(context: Context) {
        deviceStats.javaMaxMemory = Runtime.getRuntime().maxMemory()
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(memoryInfo)
        deviceStats.totalMem = memoryInfo.totalMem
        deviceStats.lowMemoryThreshold = memoryInfo.threshold
    }

    /**
     * 刷新设备信息
     */
    private fun refreshDeviceInfo(context: Context) {
        // Order matters: affinity before policies for the online sums, and memory limits and build
        // info before the level.
        timeSection("dev") {
            try {
                readCpuAffinity()
                readCpuFreqPolicies()
                collectMemoryLimits(context)
                readDeviceBuildInfo()
                updateDeviceLevel()
            } catch (e: Exception) {
                ZmLogger.error(TAG, "failed to refresh device info: ${e.stackTraceToString()}")
            }
        }
        ZmLogger.debug(TAG, deviceStats.toString())
    }

    // Helper functions for /proc parsing

    private fun readProcLines(name: String, block: (String) -> Unit) {
        // A missing or unreadable file silently produces no callback, leaving the previous values
        // in place.
        val file = File("/proc/${pid}/$name")
        if (!file.exists() || !file.canRead()) {
            return
        }

        file.readLines().forEach(block)
    }

    private fun readProcText(name: String, block: (String) -> Unit) {
        val file = File("/proc/${pid}/$name")
        if (!file.exists() || !file.canRead()) {
            return
        }

        block(file.readText())
    }

    /**
     * Returns the remainder after the prefix, trimmed, or null when the line does not start with
     * it.
     */
    private fun extractAfterPrefix(source: String, prefix: String): String? {
        if (!source.startsWith(prefix)) {
            return null
        }
        return source.substring(prefix.length).trim()
    }

    private fun readLongFile(file: File): Long {
        return file.readText().trim().toLong()
    }

    /**
     * Any empty token, such as from a double space, fails toInt and throws to the caller.
     */
    private fun parseIntList(source: String, delimiter: String): List<Int> {
        return source.split(delimiter).map { it.trim().toInt() }
    }

    private fun parsePrefixedValue(source: String, prefix: String, consumer: (String) -> Unit) {
        val value = extractAfterPrefix(source, prefix) ?: return
        consumer(value)
    }

    private fun parseDelimitedValue(
        source: String,
        prefix: String,
        delimiter: Char,
        consumer: (String) -> Unit
    ) {
        val value = extractDelimitedValue(source, prefix, delimiter) ?: return
        consumer(value)
    }

    /**
     * Splits at the first delimiter in the whole line. If the delimiter is absent, indexOf gives
     * -1 and the entire trimmed line is returned.
     */
    private fun extractDelimitedValue(source: String, prefix: String, delimiter: Char): String? {
        if (!source.startsWith(prefix)) {
            return null
        }
        val index = source.indexOf(delimiter)
        return source.substring(index + 1).trim()
    }

    /**
     * Inline, so the block runs in the caller's frame. The duration is logged only when the block
     * returns normally, which the callers ensure by catching exceptions inside it.
     */
    private inline fun timeSection(label: String, block: () -> Unit) {
        val start = System.currentTimeMillis()
        block()
        ZmLogger.debug(TAG, "#sample $label# cost ${System.currentTimeMillis() - start} ms")
    }

    // endregion

    private data class CpuPolicy(
        val policy: String,
        val affected: List<Int>,
        val maxFreq: Long
    )
}
