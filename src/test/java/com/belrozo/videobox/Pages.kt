package com.belrozo.videobox

import android.app.Activity
import android.os.Looper
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import us.zoom.uicommon.activity.ZMActivity

/**
 * Opens pages the way the app's callers do: a fragment in a host activity calls a page's launcher,
 * and the activity that the launcher starts is created.
 */
object Pages {

    fun caller(fragment: Fragment = Fragment()): Fragment {
        val host = Robolectric.buildActivity(ZMActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(fragment, "caller").commitNow()
        return fragment
    }

    fun openStarted(from: Activity): SimpleActivity {
        val activity = Robolectric.buildActivity(SimpleActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
