/*
 * Calling code for a region code through CountryCodeHelper; for example, "GB" gives "44".
 */
package us.zoom.proguard

object ZmCountryCodeUtils {

    fun getCallingCode(iso: String): String = CountryCodeHelper.getCountryCodeForIso(iso)
}
