/*
 * Stand-in for the phone-system back end, which can't be had here. It verifies call-out numbers
 * with libphonenumber, delivers each verification code by logging it under LOG_TAG (no phone can
 * be reached), checks submitted codes, and answers through IDataServiceListenerUI. The signed-in
 * account's settings are read from system properties:
 *   videobox.account.countryCode     the account's calling code, default 44
 *   videobox.account.callMeVerify    whether verification by a call is offered, default true
 *   videobox.account.rawNumberMode   whether numbers are kept as typed, default false
 */
package com.belrozo.videobox.sip.server

import android.util.Log
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object PhoneSystemBackend {

    const val LOG_TAG = "PhoneSystemBackend"

    private const val INVALID_NUMBER = 1142
    private const val UNKNOWN_VERIFICATION = 6701
    private const val WRONG_CODE = 6702
    private const val CANNOT_TAKE_TEXT = 6705

    /**
     * The code sent for each verificationInfo handed out.
     */
    private val sentCodes = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    val accountCountryCode: Int
        get() = System.getProperty("videobox.account.countryCode", "44").toInt()

    val isCallMeVerifySupported: Boolean
        get() = System.getProperty("videobox.account.callMeVerify", "true").toBoolean()

    val isRawNumberMode: Boolean
        get() = System.getProperty("videobox.account.rawNumberMode", "false").toBoolean()

    /**
     * verifyType 0 sends the code by text, 1 by a call.
     */
    fun requestVerificationInfo(isoCountryCode: String, phoneNumber: String, verifyType: Int) {
        val util = PhoneNumberUtil.getInstance()
        val number = try {
            util.parse(phoneNumber, isoCountryCode)
        } catch (e: NumberParseException) {
            null
        }
        val listener = IDataServiceListenerUI.getInstance()
        if (number == null || !util.isValidNumberForRegion(number, isoCountryCode)) {
            listener.onRequestVerificationInfoResult(INVALID_NUMBER, null)
            return
        }
        if (verifyType == 0 && util.getNumberType(number) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
            listener.onRequestVerificationInfoResult(CANNOT_TAKE_TEXT, null)
            return
        }
        val verificationInfo = UUID.randomUUID().toString()
        val code = String.format("%06d", random.nextInt(1_000_000))
        sentCodes[verificationInfo] = code
        val by = if (verifyType == 1) "call" else "text"
        Log.i(LOG_TAG, "verification code for ${util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)} by $by: $code")
        listener.onRequestVerificationInfoResult(0, verificationInfo)
    }

    fun submitVerifyCode(phoneNumber: String?, verificationInfo: String?, verifyCode: String) {
        val listener = IDataServiceListenerUI.getInstance()
        val sentCode = verificationInfo?.let { sentCodes[it] }
        when {
            sentCode == null ->
                listener.onSubmitVerifyCodeResult(UNKNOWN_VERIFICATION, "unknown verification request", null)
            sentCode != verifyCode ->
                listener.onSubmitVerifyCodeResult(WRONG_CODE, "wrong verification code", null)
            else -> {
                sentCodes.remove(verificationInfo)
                Log.i(LOG_TAG, "verified $phoneNumber")
                listener.onSubmitVerifyCodeResult(0, null, null)
            }
        }
    }
}
