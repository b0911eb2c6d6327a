package us.zoom.proguard

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

object PhoneNumberFormatter {

    /**
     * Keeps the diallable characters: "+44 (20) 7946-0018" gives "+442079460018".
     */
    fun normalize(text: String): String = PhoneNumberUtil.normalizeDiallableCharsOnly(text)

    /**
     * E.164 ("+" code national, no spaces), reading a number without its own code as one of the
     * countryCode's region; a number that can't be parsed comes back as given.
     */
    fun formatWithCountryCode(number: String, countryCode: String?): String {
        val util = PhoneNumberUtil.getInstance()
        val region = countryCode?.toIntOrNull()?.let { util.getRegionCodeForCountryCode(it) }
        return try {
            util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: NumberParseException) {
            number
        }
    }

    /**
     * The calling code of an E.164 number: "+4412345" gives "44"; null when there is none.
     */
    fun extractCountryCode(e164: String): String? = try {
        PhoneNumberUtil.getInstance().parse(e164, null).countryCode.toString()
    } catch (e: NumberParseException) {
        null
    }
}
