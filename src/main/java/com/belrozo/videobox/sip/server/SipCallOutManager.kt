package com.belrozo.videobox.sip.server

import us.zoom.proguard.SipCallOutSubmitPhoneNumberEvent
import us.zoom.proguard.SipCallOutSubmitVerifyCodeEvent
import us.zoom.proguard.ZmEventDispatcher

/**
 * Sends the call-out number verification to the phone-system back end. Its answers come back
 * through IDataServiceListenerUI.
 */
object SipCallOutManager {

    private var phoneNumber: String? = null
    private var verificationInfo: String? = null

    @JvmStatic
    fun requestVerificationInfo(isoCountryCode: String, phoneNumber: String, verifyType: Int) {
        PhoneSystemBackend.requestVerificationInfo(isoCountryCode, phoneNumber, verifyType)
    }

    /**
     * Keeps the number and verificationInfo of the number being verified and submits the codes
     * typed for it.
     */
    private val eventReceiver: (Any) -> Unit = { event ->
        when (event) {
            is SipCallOutSubmitPhoneNumberEvent -> {
                phoneNumber = event.phoneNumber
                verificationInfo = event.verificationInfo
            }
            is SipCallOutSubmitVerifyCodeEvent ->
                PhoneSystemBackend.submitVerifyCode(phoneNumber, verificationInfo, event.verifyCode)
        }
    }

    /**
     * Called at the app's start.
     */
    fun registerEventReceiver() {
        ZmEventDispatcher.getInstance().subscribe(eventReceiver)
    }
}
