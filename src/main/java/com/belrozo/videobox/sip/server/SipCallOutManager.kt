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
     * Called at the app's start: keeps the number and verificationInfo of the verified number and
     * submits the codes typed for it.
     */
    fun registerEventReceiver() {
        ZmEventDispatcher.getInstance().subscribe { event ->
            when (event) {
                is SipCallOutSubmitPhoneNumberEvent -> {
                    phoneNumber = event.phoneNumber
                    verificationInfo = event.verificationInfo
                }
                is SipCallOutSubmitVerifyCodeEvent ->
                    PhoneSystemBackend.submitVerifyCode(phoneNumber, verificationInfo, event.verifyCode)
            }
        }
    }
}
