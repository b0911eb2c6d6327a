/*
 * A serializable country entry, so it can travel as an Intent or Bundle extra.
 */
package com.belrozo.videobox

import java.io.Serializable

class CountryCodeItem(
    val countryCode: String?,
    val isoCountryCode: String?,
    val countryName: String?
) : Serializable
