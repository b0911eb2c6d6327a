/*
 * One caller fragment, hosted in a ZMActivity, fires each launcher in turn. The host then records
 * a started intent, and Pages.openStarted builds that intent's activity. The visible views of each
 * page are then walked depth-first and printed.
 */
package com.belrozo.videobox

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.belrozo.videobox.fragment.tablet.settings.PhoneCallOutVerifyCodeFragment
import com.belrozo.videobox.fragment.tablet.settings.PhoneCallOutVerifyNumberFragment
import com.belrozo.videobox.fragment.tablet.settings.PhoneSettingCallForwardToNumberFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.zoom.apm.stats.ZMStats

/**
 * Starts the app (Robolectric creates the application from the manifest) and opens each page
 * through its own launcher, printing what each screen shows. It checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val caller = Pages.caller()
        val host = caller.requireActivity()

        // Each launcher queues one started intent on the host, and openStarted removes the next
        // one. Launches and opens must therefore alternate, or a page would open with another
        // page's intent.
        PhoneCallOutVerifyNumberFragment.launchInActivity(caller, "+44 7400 123456", "7400123456", "GB", true)
        print("Verify number", Pages.openStarted(host))
        PhoneCallOutVerifyCodeFragment.launchInActivity(caller, "+44 7400 123456", 0)
        print("Verify code", Pages.openStarted(host))
        PhoneSettingCallForwardToNumberFragment.launch(caller, 1)
        print("Forward to number", Pages.openStarted(host))

        Thread.sleep(1000)
        println("== Device statistics\n${ZMStats.getDeviceInfoJson().toString(2)}")
        println("== Process statistics\n${ZMStats.procStatsJson.toString(2)}")
        println("== Memory statistics\n${ZMStats.memStatsJson.toString(2)}")
    }

    private fun print(title: String, activity: Activity) {
        println("== $title")
        printViews(activity.findViewById(android.R.id.content))
    }

    private fun printViews(view: View) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown) return
        // The order of the branches matters. EditText and Button are TextViews, so they must match
        // before the TextView branch. An empty field prints its hint instead.
        when (view) {
            is EditText -> println("  [field] ${view.text.ifEmpty { view.hint }}")
            is Button -> println("  [button${if (view.isEnabled) "" else ", disabled"}] ${view.text}")
            is TextView -> if (view.text.isNotEmpty()) println("  ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) printViews(view.getChildAt(i))
        }
    }
}
