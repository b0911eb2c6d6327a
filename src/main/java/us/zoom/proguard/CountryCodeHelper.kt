package us.zoom.proguard

import android.app.Activity
import com.google.i18n.phonenumbers.PhoneNumberUtil

object CountryCodeHelper {

    /**
     * The calling code of a region: "GB" gives "44".
     */
    fun getCountryCodeForIso(iso: String): String =
        PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.uppercase()).toString()

    /**
     * The main region of a calling code: "44" gives "GB"; null when there is none.
     */
    fun getIsoForCountryCode(countryCode: String?): String? {
        val code = countryCode?.toIntOrNull() ?: return null
        val iso = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code)
        return if (iso == PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY || iso == "ZZ") null else iso
    }

    /**
     * The device's country, from its locale.
     */
    fun getDefaultIso(activity: Activity?): String? =
        activity?.resources?.configuration?.locales?.get(0)?.country?.ifEmpty { null }
}
