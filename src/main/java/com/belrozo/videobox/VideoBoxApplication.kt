/*
 * Application subclass whose onCreate stores the instance, installs the ZmSettingHelper,
 * subscribes SipCallOutManager to call-out events and calls ZMStats.scheduleDeviceRefresh.
 */
package com.belrozo.videobox

import android.app.Application
import com.belrozo.videobox.sip.server.SipCallOutManager
import us.zoom.apm.stats.ZMStats
import us.zoom.proguard.ZmSettingHelper
import us.zoom.proguard.ZmSettingHelperProvider

/**
 * The program's start: joins the parts that nothing else starts.
 */
open class VideoBoxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, because getNonNullInstance, and so AppContextProvider, throws
        // NullPointerException until this line runs.
        instance = this
        ZmSettingHelperProvider.setSettingHelper(ZmSettingHelper())
        SipCallOutManager.registerEventReceiver()
        ZMStats.scheduleDeviceRefresh(this)
    }

    companion object {
        private var instance: VideoBoxApplication? = null

        @JvmStatic
        fun getNonNullInstance(): VideoBoxApplication = instance!!
    }
}
