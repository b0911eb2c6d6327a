/*
 * Events posted on ZmEventDispatcher during call-out number verification; SipCallOutManager
 * consumes the first two.
 */
package us.zoom.proguard

class SipCallOutSubmitPhoneNumberEvent(
    val phoneNumber: String,
    val formatNumber: String,
    val isoCountryCode: String,
    val verificationInfo: String?
)

class SipCallOutSubmitVerifyCodeEvent(val verifyCode: String, val verifyType: Int)

class SipCallOutSubmitVerifyCodeSuccessEvent
