/*
 * Eager process-wide singleton. getAccountCountryCode reads the value from PhoneSystemBackend on
 * every call.
 */
package com.belrozo.videobox.sip.server

class CmmSIPCallManager private constructor() {

    /**
     * The phone account's country calling code, e.g. 44.
     */
    fun getAccountCountryCode(): Int = PhoneSystemBackend.accountCountryCode

    companion object {
        private val instance = CmmSIPCallManager()

        @JvmStatic
        fun getInstance(): CmmSIPCallManager = instance
    }
}
