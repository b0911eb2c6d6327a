package us.zoom.proguard

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.belrozo.videobox.fragment.SelectCountryCodeFragment

/**
 * The tablet host of the country list: SelectCountryCodeFragment as a dialog, whose pick reaches
 * the fragment registered under resultTargetId.
 */
object CountryCodePickerDialog {

    /**
     * selectedIso and showAllCountries are not used by this list, which always shows every
     * country.
     */
    @JvmStatic
    fun show(fragmentManager: FragmentManager?, resultTargetId: String, requestCode: Int, selectedIso: String?, showAllCountries: Boolean) {
        if (fragmentManager == null) {
            return
        }
        val dialog = SelectCountryCodeFragment()
        dialog.arguments = Bundle().also { FragmentResultHelper.putResultTarget(it, resultTargetId, requestCode) }
        dialog.show(fragmentManager, SelectCountryCodeFragment::class.java.name)
    }
}
