/*
 * Lists every region the phone-number library supports, sorted by display name, and returns the
 * tapped entry to whoever opened the list. One lazy countries list feeds both the row labels and
 * the click lookup, so a row's position is its index in that list.
 */
package com.belrozo.videobox.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.belrozo.videobox.CountryCodeItem
import com.belrozo.videobox.SimpleActivity
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale
import us.zoom.proguard.CountryCodeHelper
import us.zoom.proguard.FragmentResultHelper
import us.zoom.uicommon.fragment.ZMDialogFragment

/**
 * The list of countries with their calling codes. A pick comes back under the extra "countryCode":
 * as the host activity's result on a phone, through FragmentResultHelper when shown as a dialog.
 */
class SelectCountryCodeFragment : ZMDialogFragment() {

    /**
     * Built once, on first use. Locale("", iso).displayCountry names the region in the default
     * locale; for example, "GB" gives "United Kingdom" in English. The list is sorted after
     * mapping, so the adapter and the click handler see the same order.
     */
    private val countries: List<CountryCodeItem> by lazy {
        PhoneNumberUtil.getInstance().supportedRegions.map { iso ->
            CountryCodeItem(CountryCodeHelper.getCountryCodeForIso(iso), iso, Locale("", iso).displayCountry)
        }.sortedBy { it.countryName }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listView = ListView(inflater.context)
        // Each row reads like "+44 United Kingdom". The labels are mapped from countries in the
        // same order, so index n here is countries[n].
        listView.adapter = ArrayAdapter(
            inflater.context,
            android.R.layout.simple_list_item_1,
            countries.map { "+${it.countryCode} ${it.countryName}" }
        )
        listView.setOnItemClickListener { _, _, position, _ -> onCountrySelected(countries[position]) }
        return listView
    }

    private fun onCountrySelected(item: CountryCodeItem) {
        // DialogFragment turns showsDialog off when the fragment is added into a container, such
        // as SimpleActivity's content view. It stays on when the fragment is shown with show().
        if (showsDialog) {
            // Nothing is delivered when the arguments name no registered target, but the dialog is
            // still dismissed.
            FragmentResultHelper.setResult(this, Bundle().apply { putSerializable(EXTRA_COUNTRY_CODE, item) })
            dismiss()
        } else {
            // The caller's onActivityResult gets RESULT_OK and this intent, with the entry
            // serialized under "countryCode".
            activity?.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_COUNTRY_CODE, item))
            activity?.finish()
        }
    }

    companion object {
        private const val EXTRA_COUNTRY_CODE = "countryCode"

        @JvmStatic
        fun show(fragment: Fragment?, requestCode: Int) {
            // Passes no arguments and animation type 0. SimpleActivity creates this fragment again
            // from its class name.
            SimpleActivity.show(fragment, SelectCountryCodeFragment::class.java.name, null, requestCode, 0)
        }
    }
}
