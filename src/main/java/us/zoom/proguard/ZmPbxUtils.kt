package us.zoom.proguard

import com.belrozo.videobox.sip.server.PhoneSystemBackend

object ZmPbxUtils {

    /**
     * Whether the account offers verification by a call.
     */
    fun isCallMeVerifySupported(): Boolean = PhoneSystemBackend.isCallMeVerifySupported
}
