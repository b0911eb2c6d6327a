package us.zoom.proguard

import com.belrozo.videobox.sip.server.PhoneSystemBackend

object PhoneNumberPolicy {

    /**
     * Whether the account keeps numbers as typed, with no trunk prefix dropped or formatting.
     */
    fun isRawNumberMode(): Boolean = PhoneSystemBackend.isRawNumberMode
}
