/*
 * Shows the masked phone number and lets the user choose between a text and a call before asking
 * SipCallOutManager for verification info. onViewCreated must run first, because it fills the
 * lateinit argument fields, registers the result listener and wires the clicks. Pressing Continue
 * sends the request with selectedType and shows a waiting dialog. The listener then either opens
 * PhoneCallOutVerifyCodeFragment and posts a SipCallOutSubmitPhoneNumberEvent carrying the
 * returned verificationInfo, or shows an error. selectedType is shared by the request, the radio
 * handling and the launch of the code page.
 */
package com.belrozo.videobox.fragment.tablet.settings

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.belrozo.videobox.SimpleActivity
import com.belrozo.videobox.sip.server.IDataServiceListenerUI
import com.belrozo.videobox.sip.server.SipCallOutManager
import us.zoom.libtools.utils.ZmDeviceUtils
import us.zoom.proguard.SipCallOutSubmitPhoneNumberEvent
import us.zoom.proguard.ZmAlertDialog
import us.zoom.proguard.ZmBundleUtils
import us.zoom.proguard.ZmCountryCodeUtils
import us.zoom.proguard.ZmEventDispatcher
import us.zoom.proguard.ZmLogger
import us.zoom.proguard.ZmPbxUtils
import us.zoom.proguard.ZmSettingHelperProvider
import us.zoom.proguard.ZmSettingsContainerFragment
import us.zoom.videomeetings.R

/**
 * 验证号码页，选择短信或电话方式获取验证码。
 */
class PhoneCallOutVerifyNumberFragment : PhoneSettingBaseFragment() {

    private var maskedPhoneText: TextView? = null
    private var continueButton: Button? = null
    /**
     * Made visible only when ZmPbxUtils.isCallMeVerifySupported() returns true; no code here ever
     * hides it again.
     */
    private var verifyTypeContainer: View? = null
    private var verifyTypeGroup: RadioGroup? = null
    private var textMeRadio: RadioButton? = null
    private var callMeRadio: RadioButton? = null
    private var callMeTips: TextView? = null

    /**
     * These three are assigned in onViewCreated, and reading them earlier throws
     * UninitializedPropertyAccessException. Because they are built with toString() on a nullable
     * String, a missing argument becomes the text "null" rather than null.
     */
    private lateinit var formatPhoneNumber: String
    private lateinit var phoneNumber: String
    private lateinit var isoCountryCode: String
    /**
     * Comes from the arguments, defaulting to false, and decides whether the call radio button is
     * enabled.
     */
    private var supportCallMe = false


    /**
     * These values go both to requestVerificationInfo and to the code page as its verifyType,
     * where 1 selects the call wording.
     */
    private val textMeType = 0
    private val callMeType = 1

    private var selectedType: Int = textMeType // 默认text me，0 text me, 1 call me

    /**
     * All three views route to onClick, which tells them apart by id.
     */
    private fun setupClickListeners() {
        continueButton?.setOnClickListener(this)
        textMeRadio?.setOnClickListener(this)
        callMeRadio?.setOnClickListener(this)
    }

    /**
     * Shows the choice container when the feature check passes, then reapplies selectedType so the
     * radio group matches the field.
     */
    private fun refreshVerifyTypeView() {
        if (ZmPbxUtils.isCallMeVerifySupported()) {
            verifyTypeContainer?.visibility = View.VISIBLE
        }
        selectVerifyType(selectedType)
    }

    /**
     * An unknown type checks the text radio but is still stored in selectedType as given. The call
     * radio is disabled whenever supportCallMe is false, which blocks selecting it by click. The
     * tip appears when the feature is supported but this number cannot take a call, and it is
     * never hidden again here.
     */
    private fun selectVerifyType(type: Int) {
        selectedType = type
        verifyTypeGroup?.check(
            when (type) {
                textMeType -> R.id.radioTextMe
                callMeType -> R.id.radioCallMe
                else -> R.id.radioTextMe
            }
        )
        // 根据 EXTRA_SUPPORT_CALL_ME 控制 Call me 的可用性
        callMeRadio?.isEnabled = supportCallMe

        if (ZmPbxUtils.isCallMeVerifySupported() && !supportCallMe) {
            callMeTips?.visibility = View.VISIBLE
        }
    }

    /**
     * 处理请求验证信息的结果
     */
    private val dataListener: IDataServiceListenerUI.DataServiceListenerAdapter =
        object : IDataServiceListenerUI.DataServiceListenerAdapter() {
            // The waiting dialog is closed before anything else. On 0, a tablet pushes the code
            // page into the parent container, and otherwise it opens in a new activity. In both
            // cases selectedType goes along as the verify type, and the page is launched before
            // the submit-phone-number event is posted. 6701, 6705 and 1142 each map to their own
            // message, and any other code maps to the generic one.
            override fun onRequestVerificationInfoResult(errorCode: Int, verificationInfo: String?) {
                super.onRequestVerificationInfoResult(errorCode, verificationInfo)
                ZmLogger.log(LOG_TAG, "requestVerificationInfo begin , %d", errorCode)
                dismissWaitingDialog() //取消网络请求加载状态，和showWaitingDialog(false)配对
                when (errorCode) {
                    0 -> {
                        if (ZmDeviceUtils.isTabletNew(context)) {
                            PhoneCallOutVerifyCodeFragment.launchFromFragment(
                                this@PhoneCallOutVerifyNumberFragment.parentFragment,
                                formatPhoneNumber, // 当前页面的formatNumber
                                selectedType
                            )
                        } else {
                            PhoneCallOutVerifyCodeFragment.launchInActivity(
                                this@PhoneCallOutVerifyNumberFragment,
                                formatPhoneNumber, // 当前页面的formatNumber
                                selectedType
                            )
                        }
                        val event = SipCallOutSubmitPhoneNumberEvent(phoneNumber, formatPhoneNumber, isoCountryCode, verificationInfo)
                        ZmEventDispatcher.getInstance().post(event)
                    }

                    6701 -> {
                        showErrorDialog(getString(R.string.zm_pbx_call_out_phone_confirm_phone_error_internal_error_tips_553196))
                    }

                    6705 -> {
                        showErrorDialog(getString(R.string.zm_pbx_call_out_phone_confirm_phone_error_sms_tips_553196))
                    }

                    1142 -> {
                        showErrorDialog(getString(R.string.zm_pbx_call_out_phone_confirm_phone_error_invalid_tips_553196))
                    }

                    else -> {
                        showErrorDialog(getString(R.string.zm_pbx_switch_to_carrier_error_des_102668))
                    }
                }
            }
        }

    /**
     * An OK-only dialog with no retry, so the user tries again by pressing Continue. Nothing is
     * shown when there is no activity or it is finishing.
     */
    private fun showErrorDialog(errorMsg: String) {
        activity?.let {
            if (it.isFinishing) return
            val dialog = ZmAlertDialog.Builder(it)
                .setTitle(R.string.zm_title_error)
                .setMessage(errorMsg)
                .setCancelable(true)
                .setPositiveButton(R.string.zm_encrypt_data_okay_386885) { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                }
                .create()
            dialog.show()
        }
    }

    override fun updateTitle() {
        val tvTitle: TextView? = getTitleView()
        tvTitle?.text = context?.getString(R.string.zm_pbx_call_out_phone_text_title_553196)
    }

    /**
     * Continue sends the request with the current selectedType and then shows the waiting dialog,
     * which the result listener later dismisses. The radios only update selectedType and never
     * send a request.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.btnContinue -> {
                SipCallOutManager.requestVerificationInfo(isoCountryCode, phoneNumber, selectedType)
                showWaitingDialog(false)
            }
            R.id.radioTextMe -> {
                selectVerifyType(textMeType)
            }
            R.id.radioCallMe -> {
                selectVerifyType(callMeType)
            }

            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.zm_fragment_pbx_setting_callout_verify_number, container, false)
    }

    /**
     * Unregisters the listener added in onViewCreated so request results no longer reach this
     * fragment after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        IDataServiceListenerUI.getInstance().removeListener(dataListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        maskedPhoneText = view.findViewById(R.id.txtSecurityPhoneNumber)
        continueButton = view.findViewById(R.id.btnContinue)
        verifyTypeContainer = view.findViewById(R.id.catRadioGroupVerify)
        verifyTypeGroup = view.findViewById(R.id.radioGroupVerifyType)
        textMeRadio = view.findViewById(R.id.radioTextMe)
        callMeRadio = view.findViewById(R.id.radioCallMe)
        callMeTips = view.findViewById(R.id.txtCallMeTips)

        formatPhoneNumber = arguments?.getString(EXTRA_FORMAT_NUMBER).toString()
        phoneNumber = arguments?.getString(EXTRA_PHONE_NUMBER).toString()
        isoCountryCode = arguments?.getString(EXTRA_COUNTRY_CODE).toString()
        supportCallMe = arguments?.getBoolean(EXTRA_SUPPORT_CALL_ME) ?: false

        // With no setting helper, the masked part is empty. For example, a calling code "44" and a
        // masked value M produce "+44 M", while a missing helper leaves just "+44 ".
        val maskedPhone = ZmSettingHelperProvider.getSettingHelper()?.getMaskSensitiveInfo(phoneNumber) ?: ""
        val countryCodeStr = ZmCountryCodeUtils.getCallingCode(isoCountryCode)
        maskedPhoneText?.text = "+$countryCodeStr $maskedPhone"
        // The listener is registered before the click listeners are set, so a Continue press
        // always has a receiver for its result.
        IDataServiceListenerUI.getInstance().addListener(dataListener)
        refreshVerifyTypeView()
        setupClickListeners()
    }

    companion object {
        private const val LOG_TAG = "PhoneSettingCallOutVerifyNumberFragment"
        /**
         * These two keys are public because PhoneCallOutVerifyCodeFragment reads and writes them
         * too; the other keys are used only here.
         */
        const val EXTRA_VERIFY_TYPE = "VERIFY_TYPE"
        const val EXTRA_FORMAT_NUMBER = "format_number"
        private const val EXTRA_PHONE_NUMBER = "phone_number"
        private const val EXTRA_COUNTRY_CODE = "country_code"
        private const val EXTRA_SUPPORT_CALL_ME = "support_call_me"

        /**
         * For a container fragment, the bundle is built from the first two key-value pairs and
         * then extended with the country code and call flag, giving the same four keys the other
         * entry points use. Anything else falls back to launch with the fragment's child manager.
         */
        @JvmStatic
        fun launchFromFragment(fragment: Fragment?, formatNumber: String, phoneNumber: String, countryCode: String, supportCallMe: Boolean) {
            if (fragment is ZmSettingsContainerFragment) {
                val newFrag = PhoneCallOutVerifyNumberFragment()
                val bundle = ZmBundleUtils.create(
                    EXTRA_FORMAT_NUMBER, formatNumber,
                    EXTRA_PHONE_NUMBER, phoneNumber
                ).apply {
                    putString(EXTRA_COUNTRY_CODE, countryCode)
                    putBoolean(EXTRA_SUPPORT_CALL_ME, supportCallMe)
                }
                newFrag.arguments = bundle
                fragment.showChildFragment(newFrag)
            } else {
                launch(fragment?.childFragmentManager, formatNumber, phoneNumber, countryCode, supportCallMe)
            }
        }

        @JvmStatic
        fun launch(fragmentManager: FragmentManager?, formatNumber: String, phoneNumber: String, countryCode: String, supportCallMe: Boolean) {
            ZmSettingsContainerFragment.show(
                fragmentManager,
                PhoneCallOutVerifyNumberFragment::class.java.name,
                Bundle().apply {
                    putString(EXTRA_FORMAT_NUMBER, formatNumber)
                    putString(EXTRA_PHONE_NUMBER, phoneNumber)
                    putString(EXTRA_COUNTRY_CODE, countryCode)
                    putBoolean(EXTRA_SUPPORT_CALL_ME, supportCallMe)
                }
            )
        }

        /**
         * Opens the page in a SimpleActivity with the same four arguments, which suits hosts that
         * are not a settings container.
         */
        @JvmStatic
        fun launchInActivity(fragment: Fragment?, formatNumber: String, phoneNumber: String, countryCode: String, supportCallMe: Boolean) {
            SimpleActivity.show(
                fragment,
                PhoneCallOutVerifyNumberFragment::class.java.name,
                Bundle().apply {
                    putString(EXTRA_FORMAT_NUMBER, formatNumber)
                    putString(EXTRA_PHONE_NUMBER, phoneNumber)
                    putString(EXTRA_COUNTRY_CODE, countryCode)
                    putBoolean(EXTRA_SUPPORT_CALL_ME, supportCallMe)
                },
                0,
                2
            )
        }
    }
}
