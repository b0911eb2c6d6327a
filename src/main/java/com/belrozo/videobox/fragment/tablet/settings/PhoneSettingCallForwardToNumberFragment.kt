/*
 * Lets the user enter a number to forward calls to, choose its country code and save it as a
 * formatted number, a bare number and a country code. onViewCreated binds the views and seeds the
 * country, either from the SIP account's country code, the device default or a saved instance. A
 * text watcher keeps Save enabled only for usable input. saveNumber builds "+<code><number>" and
 * hands it back through an activity result on phones or a fragment-result bundle on tablets.
 * Country picks come back through onActivityResult, and dismiss chooses how to leave depending on
 * the tablet check and the parent fragment.
 */
package com.belrozo.videobox.fragment.tablet.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.belrozo.videobox.CountryCodeItem
import com.belrozo.videobox.SimpleActivity
import com.belrozo.videobox.VideoBoxApplication
import com.belrozo.videobox.fragment.SelectCountryCodeFragment
import com.belrozo.videobox.sip.server.CmmSIPCallManager

import java.util.Locale

import us.zoom.libtools.utils.ZmDeviceUtils
import us.zoom.proguard.ActivityUiHelper
import us.zoom.proguard.BundleFactory
import us.zoom.proguard.ContainerDialogFragment
import us.zoom.proguard.CountryCodeHelper
import us.zoom.proguard.CountryCodePickerDialog
import us.zoom.proguard.FragmentResultHelper
import us.zoom.proguard.IntBundles
import us.zoom.proguard.PhoneNumberFormatter
import us.zoom.proguard.PhoneNumberPolicy
import us.zoom.proguard.StringBuilderFactory
import us.zoom.proguard.StringChecks
import us.zoom.proguard.TabletFragmentResultTarget
import us.zoom.uicommon.activity.ZMActivity
import us.zoom.uicommon.fragment.ZMDialogFragment
import us.zoom.videomeetings.R

class PhoneSettingCallForwardToNumberFragment :
    ZMDialogFragment(), View.OnClickListener, TabletFragmentResultTarget {

    private lateinit var closeButton: Button
    private lateinit var backButton: ImageButton
    private lateinit var saveButton: Button
    private lateinit var numberEditText: EditText
    private lateinit var countryCodeButton: View
    private lateinit var countryCodeTextView: TextView
    /**
     * Only source of the country code used for saving; null until a default is set, a pick arrives
     * or state is restored, and it keeps Save disabled while null.
     */
    private var selectedCountryCodeItem: CountryCodeItem? = null
    private var defaultCountryIso: String? = null

    /**
     * Read fresh from the edit text on every access, so each caller sees the current normalized
     * text.
     */
    private val phoneNumberInput: String?
        get() = PhoneNumberFormatter.normalize(numberEditText.text.toString())

    private val selectedCountryCode: String?
        get() = selectedCountryCodeItem?.countryCode

    private fun bindListeners() {
        closeButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        saveButton.setOnClickListener(this)
        countryCodeButton.setOnClickListener(this)
        // Only afterTextChanged does work: each edit re-evaluates whether Save may be enabled.
        numberEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateSaveButtonState()
        })
    }

    private fun closeFragment() {
        if (activity != null) {
            ActivityUiHelper.hideSoftKeyboard(activity, view)
        }
        // Sets RESULT_CANCELED on the host activity only when not shown as a dialog, so the
        // launcher of a full-screen instance sees a cancel.
        if (!showsDialog) {
            requireActivity().setResult(Activity.RESULT_CANCELED)
        }
        dismiss()
    }

    private fun saveNumber() {
        ActivityUiHelper.hideSoftKeyboard(activity, view)
        val phoneNumberInput = phoneNumberInput
        val selectedCountryCode = selectedCountryCode
        // Does nothing unless both a number and a country code exist, mirroring the Save enable
        // rule.
        if (!phoneNumberInput.isNullOrEmpty() && !selectedCountryCode.isNullOrEmpty()) {
            var countryCode: String? = selectedCountryCode
            var formattedNumber: String
            var pureNumberInput: String

            // Input starting with "+" carries its own country code, which replaces the selected
            // one. For example "+4412345" with code "44" extracted gives pure number "12345". If
            // no code can be extracted, the field is set to the input without "+" and nothing is
            // saved.
            if (phoneNumberInput.startsWith("+")) {
                // The number already carries a country code; split it off the formatted number
                formattedNumber = if (PhoneNumberPolicy.isRawNumberMode()) {
                    phoneNumberInput
                } else {
                    PhoneNumberFormatter.formatWithCountryCode(phoneNumberInput, countryCode)
                }
                countryCode = PhoneNumberFormatter.extractCountryCode(formattedNumber)
                if (StringChecks.isEmptyOrNull(countryCode)) {
                    numberEditText.setText(phoneNumberInput.substring(1))
                    return
                }
                // Assumes formattedNumber starts with "+" followed directly by the extracted code,
                // so skipping length + 1 characters leaves the national part.
                pureNumberInput = formattedNumber.substring(countryCode!!.length + 1)
            } else if (phoneNumberInput.startsWith("0")) {
                // Drop the national trunk prefix before adding the country code
                pureNumberInput = if (PhoneNumberPolicy.isRawNumberMode()) {
                    phoneNumberInput
                } else {
                    phoneNumberInput.substring(1)
                }
                formattedNumber = "+$countryCode$pureNumberInput"
            } else {
                pureNumberInput = phoneNumberInput
                // With code "1", "5551234" gives "+15551234" and the field keeps "5551234".
                formattedNumber = "+$countryCode$phoneNumberInput"
            }

            // The field is rewritten to the pure number before the result leaves, whichever branch
            // ran.
            numberEditText.setText(pureNumberInput)
            // Tablets return the result to this fragment's own setTabletFragmentResult; phones
            // finish the host activity with an Intent.
            if (ZmDeviceUtils.isTabletNew(activity)) {
                deliverTabletResult(this, formattedNumber, pureNumberInput, countryCode)
            } else {
                finishWithResult(activity, formattedNumber, pureNumberInput, countryCode)
            }
        }
    }

    private fun openCountryPicker() {
        // Tablets open CountryCodePickerDialog tied to fragmentResultTargetId; otherwise
        // SelectCountryCodeFragment is started for a result that comes back in onActivityResult
        // with REQUEST_COUNTRY_CODE.
        if (ZmDeviceUtils.isTabletNew(VideoBoxApplication.getNonNullInstance())) {
            CountryCodePickerDialog.show(getFragmentManagerByType(1), fragmentResultTargetId, REQUEST_COUNTRY_CODE, null, false)
            return
        }
        SelectCountryCodeFragment.show(this, REQUEST_COUNTRY_CODE)
    }

    private fun updateSaveButtonState() {
        val phoneNumber = phoneNumberInput
        // Needs a country code and a normalized number of 5 to 36 characters inclusive: "1234"
        // keeps Save disabled and "12345" enables it.
        saveButton.isEnabled = !StringChecks.isEmptyOrNull(selectedCountryCode) &&
            !phoneNumber.isNullOrEmpty() &&
            phoneNumber.length > 4 &&
            phoneNumber.length <= 36
    }

    private fun updateCountryCodeDisplay() {
        val countryCodeItem = selectedCountryCodeItem
        if (countryCodeItem != null) {
            // Shows, for example, "+44 United Kingdom".
            countryCodeTextView.text =
                StringBuilderFactory.create('+').append(countryCodeItem.countryCode).append(' ').append(countryCodeItem.countryName).toString()
        }
        // Runs even when no item is selected, so the description then reuses whatever text the
        // view already shows.
        countryCodeButton.contentDescription = getString(
            R.string.zm_accessibility_button_99142,
            countryCodeTextView.text
        )
    }

    private fun setDefaultCountry(defaultIso: String?) {
        if (defaultIso.isNullOrEmpty()) {
            return
        }
        // The display name comes from a Locale built with the ISO code as its country, so it is
        // rendered in the device's default language.
        val countryCode = CountryCodeHelper.getCountryCodeForIso(defaultIso)
        val countryName = Locale("", defaultIso.lowercase(Locale.US)).displayCountry
        selectedCountryCodeItem = CountryCodeItem(countryCode, defaultIso, countryName)
        updateCountryCodeDisplay()
    }

    override fun dismiss() {
        // On tablets inside a ContainerDialogFragment, a non-empty back stack is popped so an
        // earlier child page shows again; with nothing to pop, the whole container is dismissed.
        // Other tablet hosts dismiss this fragment alone, and non-tablets go through
        // finishFragment(true).
        if (ZmDeviceUtils.isTabletNew(context)) {
            val parentFragment = parentFragment
            if (parentFragment is ContainerDialogFragment) {
                val fragmentManager = getFragmentManagerByType(1)
                if (fragmentManager != null && fragmentManager.backStackEntryCount > 0) {
                    fragmentManager.popBackStackImmediate()
                } else {
                    parentFragment.dismissAllowingStateLoss()
                }
            } else {
                dismissAllowingStateLoss()
            }
            return
        }
        finishFragment(true)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a missing extra leaves the current selection untouched.
        if (requestCode == REQUEST_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            val countryCodeItem = data?.getSerializableExtra("countryCode") as CountryCodeItem?
            if (countryCodeItem != null) {
                this.selectedCountryCodeItem = countryCodeItem
                updateCountryCodeDisplay()
                updateSaveButtonState()
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnClose, R.id.btnBack -> closeFragment()
            R.id.btnSelectCountryCode -> openCountryPicker()
            R.id.btnSave -> saveNumber()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers under fragmentResultTargetId so tablet pickers addressed to that id can reach
        // this fragment.
        FragmentResultHelper.registerResultListener(this, fragmentResultTargetId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zm_fragment_pbx_setting_forward_to_number, container, false)
    }

    override fun onPause() {
        val activity = activity
        if (activity != null) {
            // Hides the keyboard before pausing so it does not stay up over the next screen.
            ActivityUiHelper.hideSoftKeyboard(activity, numberEditText)
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the same key onViewCreated reads back, so a chosen country survives
        // recreation instead of reverting to the default.
        outState.putSerializable("mSelectedCountryCode", selectedCountryCodeItem)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeButton = view.findViewById(R.id.btnClose)
        backButton = view.findViewById(R.id.btnBack)
        saveButton = view.findViewById(R.id.btnSave)
        numberEditText = view.findViewById(R.id.editNumber)
        countryCodeButton = view.findViewById(R.id.btnSelectCountryCode)
        countryCodeTextView = view.findViewById(R.id.txtCountryCode)

        // Tablet styling: white title bar, primary text colours, and a close button in place of
        // the back arrow.
        if (ZmDeviceUtils.isTabletNew(view.context)) {
            view.findViewById<View>(R.id.panelTitleBar).setBackgroundColor(view.resources.getColor(R.color.zm_white))
            view.findViewById<TextView>(R.id.txtTitle).setTextColor(view.resources.getColor(R.color.zm_v2_txt_primary))
            saveButton.setTextColor(view.resources.getColorStateList(R.color.zm_v2_btn_black_text_color))
            closeButton.visibility = View.VISIBLE
            backButton.visibility = View.GONE
        }

        bindListeners()

        // Resolution order: the account's country code mapped to an ISO code, then the default ISO
        // for the activity. setDefaultCountry ignores a null or empty result and leaves no country
        // selected.
        var countryIso = CountryCodeHelper.getIsoForCountryCode(CmmSIPCallManager.getInstance().getAccountCountryCode().toString())
        if (countryIso == null) {
            countryIso = CountryCodeHelper.getDefaultIso(activity)
        }
        defaultCountryIso = countryIso
        // Only a fresh start applies the default; a restored state keeps the user's earlier pick
        // even if it is null.
        if (savedInstanceState == null) {
            setDefaultCountry(countryIso)
        } else {
            selectedCountryCodeItem = savedInstanceState["mSelectedCountryCode"] as CountryCodeItem?
            updateCountryCodeDisplay()
        }
    }

    /**
     * Entry point for tablet results, called by deliverTabletResult with this fragment as target
     * and possibly by the country picker. A null bundle is ignored; otherwise the bundle is
     * forwarded and the screen is dismissed.
     */
    override fun setTabletFragmentResult(result: Bundle?) {
        if (result == null) {
            return
        }
        FragmentResultHelper.setResult(this, result)
        dismiss()
    }

    private fun finishWithResult(activity: Activity?, formattedNumber: String, phoneNumber: String, countryCode: String?) {
        if (activity == null) {
            return
        }
        val data = Intent()
        data.putExtra(RESULT_FORMATTED_NUMBER, formattedNumber)
        data.putExtra(RESULT_PHONE_NUMBER, phoneNumber)
        data.putExtra(RESULT_COUNTRY_CODE, countryCode)
        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
        if (activity is ZMActivity) {
            ActivityUiHelper.onActivityFinished(activity)
        }
    }

    /**
     * Packs the same three values as finishWithResult into a Bundle and passes it to the target.
     * If the target is a Fragment whose activity is a ZMActivity,
     * ActivityUiHelper.onActivityFinished is also called.
     */
    private fun deliverTabletResult(target: TabletFragmentResultTarget?, formattedNumber: String, phoneNumber: String, countryCode: String?) {
        if (target == null) {
            return
        }
        val result = BundleFactory.of(
            RESULT_FORMATTED_NUMBER,
            formattedNumber,
            RESULT_PHONE_NUMBER,
            phoneNumber
        )
        result.putString(RESULT_COUNTRY_CODE, countryCode)
        target.setTabletFragmentResult(result)
        if (target is Fragment) {
            val activity = target.activity
            if (activity is ZMActivity) {
                ActivityUiHelper.onActivityFinished(activity)
            }
        }
    }

    companion object {
        /**
         * Result keys shared by the Intent and Bundle paths; callers must read them with these
         * exact strings.
         */
        const val RESULT_FORMATTED_NUMBER = "result_formated_number"
        const val RESULT_PHONE_NUMBER = "result_phone_number"
        const val RESULT_COUNTRY_CODE = "result_country_code"
        private const val TAG = "PhoneSettingCallForwardToNumberFragment"
        /**
         * Request code for the country picker, checked in onActivityResult.
         */
        private const val REQUEST_COUNTRY_CODE = 1000

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager?, resultTargetId: String, requestCode: Int) {
            val args = Bundle()
            FragmentResultHelper.putResultTarget(args, resultTargetId, requestCode)
            args.putInt("request_code", requestCode)
            ContainerDialogFragment.show(fragmentManager, PhoneSettingCallForwardToNumberFragment::class.java.name, args)
        }

        @JvmStatic
        fun showDialogForFragment(fragment: Fragment?, resultTargetId: String, requestCode: Int) {
            // If the caller already is a container, this screen is added to it as another page,
            // and dismiss later pops back to the earlier one. Otherwise a new container is shown
            // on the caller's child fragment manager.
            if (fragment is ContainerDialogFragment) {
                val dialog = PhoneSettingCallForwardToNumberFragment()
                val args = Bundle()
                FragmentResultHelper.putResultTarget(args, resultTargetId, requestCode)
                args.putInt("request_code", requestCode)
                dialog.arguments = args
                fragment.addFragment(dialog)
                return
            }
            showDialog(fragment?.childFragmentManager, resultTargetId, requestCode)
        }

        @JvmStatic
        fun launch(targetFragment: Fragment?, requestCode: Int) {
            // Phone path: hosted in a SimpleActivity started for requestCode, so the caller gets
            // the result through its activity-result callback.
            val dialogArgs = IntBundles.of("request_code", requestCode)
            SimpleActivity.show(
                targetFragment,
                PhoneSettingCallForwardToNumberFragment::class.java.name,
                dialogArgs,
                requestCode,
                2
            )
        }
    }
}
