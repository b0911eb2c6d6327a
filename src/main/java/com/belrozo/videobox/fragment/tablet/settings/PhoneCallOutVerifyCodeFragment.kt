/*
 * Collects the verification code the user types and hands it off as a
 * SipCallOutSubmitVerifyCodeEvent, then reacts to the outcome that arrives through the
 * IDataServiceListenerUI callback. onViewCreated reads the arguments, binds the views, picks the
 * message for the verify type, installs the input watcher and registers the result listener.
 * Typing toggles the confirm button. Pressing it shows a waiting dialog and posts the submit
 * event. The callback closes that dialog and either posts a success event or shows an error dialog
 * whose retry button submits again. The companion offers three ways to open the page, all with the
 * same argument keys.
 */
package com.belrozo.videobox.fragment.tablet.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.belrozo.videobox.SimpleActivity
import com.belrozo.videobox.sip.server.IDataServiceListenerUI
import us.zoom.proguard.SipCallOutSubmitVerifyCodeEvent
import us.zoom.proguard.SipCallOutSubmitVerifyCodeSuccessEvent
import us.zoom.proguard.ZmDialogUtils
import us.zoom.proguard.ZmEventDispatcher
import us.zoom.proguard.ZmLogger
import us.zoom.proguard.ZmSettingsContainerFragment
import us.zoom.uicommon.activity.ZMActivity
import us.zoom.videomeetings.R

/**
 * 输入验证码页（PBX 外呼号码验证）。
 */
class PhoneCallOutVerifyCodeFragment : PhoneSettingBaseFragment() {

    private var verifyCodeInput: EditText? = null
    private var confirmButton: Button? = null
    private var formatNumber: String? = null
    /**
     * Filled from the arguments in onViewCreated and 0 when absent; the value 1 selects the call
     * wording for the page message and the retry button, and any other value selects the text
     * wording.
     */
    private var verifyType: Int = 0

    /**
     * Only afterTextChanged does work, so the button state is recomputed after every edit; clicks
     * go to this fragment's onClick.
     */
    private fun setupListeners() {
        verifyCodeInput?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    updateButtonState()
                }
            }
        )
        confirmButton?.setOnClickListener(this)
    }

    /**
     * Null or empty text disables the button with gray styling, while any character, including a
     * lone space, enables it. This runs only from the watcher, so before the first edit the button
     * keeps the state the layout gives it.
     */
    private fun updateButtonState() {
        val code = verifyCodeInput?.text?.toString()
        if (code.isNullOrEmpty()) {
            confirmButton?.isEnabled = false
            confirmButton?.setTextColor(context?.getColorStateList(R.drawable.zm_button_text_color_on_gray))
            confirmButton?.background = context?.getDrawable(R.drawable.zm_button_happypath_gray)
        } else {
            confirmButton?.isEnabled = true
            confirmButton?.setTextColor(context?.getColorStateList(R.drawable.zm_button_text_color_on_dark))
            confirmButton?.background = context?.getDrawable(R.drawable.zm_button_happypath)
        }
    }

    /**
     * 处理验证码提交结果
     */
    private val dataListener: IDataServiceListenerUI.DataServiceListenerAdapter =
        object : IDataServiceListenerUI.DataServiceListenerAdapter() {
            // The waiting dialog is dismissed first so it closes on every outcome. Code 0 only
            // posts the success event and leaves any navigation to its receivers. 6702 gets its
            // own message, and every other code gets the general one.
            override fun onSubmitVerifyCodeResult(errorCode: Int, errorMsg: String?, configID: String?) {
                super.onSubmitVerifyCodeResult(errorCode, errorMsg, configID)
                dismissWaitingDialog()
                ZmLogger.log(LOG_TAG, "requestVerificationInfo begin , %d", errorCode)
                when (errorCode) {
                    0 -> {
                        ZmEventDispatcher.getInstance().post(SipCallOutSubmitVerifyCodeSuccessEvent())
                    }

                    6702 -> {
                        showErrorDialog(getString(R.string.zm_pbx_call_out_phone_verify_code_error_tips1_553196))
                    }

                    else -> {
                        showErrorDialog(getString(R.string.zm_pbx_call_out_phone_verify_code_error_tips_553196))
                    }
                }
            }
        }

    /**
     * The text is sent exactly as typed, without trimming, together with verifyType. It returns
     * early only when the input view is missing. The waiting dialog stays up until
     * onSubmitVerifyCodeResult dismisses it. The error dialog's retry also calls this,
     * resubmitting whatever is in the field then.
     */
    private fun submitVerifyCode() {
        val verifyCode = verifyCodeInput?.text?.toString() ?: return

        showWaitingDialog(false)
        ZmEventDispatcher.getInstance().post(
            SipCallOutSubmitVerifyCodeEvent(
                verifyCode,
                verifyType
            )
        )
    }

    /**
     * Does nothing unless the host is a ZMActivity that is not finishing. Besides the okay button,
     * it offers a retry labelled by verifyType: 1 gives the call-again string, anything else the
     * text-again string.
     */
    private fun showErrorDialog(errorMsg: String) {
        val currentActivity = activity
        if (currentActivity !is ZMActivity || currentActivity.isFinishing) return

        val retryId = if (verifyType == 1) {
            R.string.zm_pbx_call_out_call_again_755350
        } else {
            R.string.zm_pbx_call_out_text_again_755350
        }
        ZmDialogUtils.showDialog(
            currentActivity,
            true,
            getString(R.string.zm_title_error),
            errorMsg,
            R.string.zm_encrypt_data_okay_386885,
            null,
            retryId
        ) { _, _ -> submitVerifyCode() }
    }

    override fun updateTitle() {
        val tvTitle: TextView? = getTitleView()
        tvTitle?.text = context?.getString(R.string.zm_pbx_call_out_phone_text_title_553196)
    }

    /**
     * Only the confirm button triggers a submit; other ids fall through after the base handling.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.btnConfirm -> {
                submitVerifyCode()
            }

            else -> {}
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.zm_fragment_pbx_setting_callout_verify_code, container, false)
    }

    /**
     * Unregisters the listener added in onViewCreated so submit results stop reaching this
     * fragment after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        IDataServiceListenerUI.getInstance().removeListener(dataListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        verifyCodeInput = view.findViewById(R.id.editVerifyCode)
        confirmButton = view.findViewById(R.id.btnConfirm)

        formatNumber = arguments?.getString(PhoneCallOutVerifyNumberFragment.EXTRA_FORMAT_NUMBER).toString()
        // getInt falls back to 0 both when there are no arguments and when the key is missing, so
        // the text wording is the default.
        verifyType = arguments?.getInt(PhoneCallOutVerifyNumberFragment.EXTRA_VERIFY_TYPE) ?: 0

        val tvPhoneSecurity: TextView? = view.findViewById(R.id.txtPhoneSecurity)
        tvPhoneSecurity?.text = if (verifyType == 1) getString(R.string.zm_pbx_call_out_verify_code_call_me_msg_781014) else getString(R.string.zm_pbx_call_out_verify_code_msg_755350)

        setupListeners()
        // Registered before the confirm button can be pressed, so the result of the first submit
        // has a receiver.
        IDataServiceListenerUI.getInstance().addListener(dataListener)
    }

    companion object {
        private const val LOG_TAG = "PhoneSettingCallOutVerifyCodeFragment"

        /**
         * When the given fragment is a ZmSettingsContainerFragment, the page is pushed as its
         * child. Otherwise a new container is shown through launch using the fragment's child
         * manager, and a null fragment passes a null manager.
         */
        @JvmStatic
        fun launchFromFragment(fragment: Fragment?, formatNumber: String, verifyType: Int) {
            if (fragment is ZmSettingsContainerFragment) {
                val newFrag = PhoneCallOutVerifyCodeFragment()
                val bundle = Bundle().apply {
                    putString(PhoneCallOutVerifyNumberFragment.EXTRA_FORMAT_NUMBER, formatNumber)
                    putInt(PhoneCallOutVerifyNumberFragment.EXTRA_VERIFY_TYPE, verifyType)
                }
                newFrag.arguments = bundle
                fragment.showChildFragment(newFrag)
            } else {
                launch(fragment?.childFragmentManager, formatNumber, verifyType)
            }
        }

        /**
         * The argument keys belong to PhoneCallOutVerifyNumberFragment, so both pages read and
         * write the same bundle layout.
         */
        @JvmStatic
        fun launch(fragmentManager: FragmentManager?, formatNumber: String, verifyType: Int) {
            ZmSettingsContainerFragment.show(
                fragmentManager,
                PhoneCallOutVerifyCodeFragment::class.java.name,
                Bundle().apply {
                    putString(PhoneCallOutVerifyNumberFragment.EXTRA_FORMAT_NUMBER, formatNumber)
                    putInt(PhoneCallOutVerifyNumberFragment.EXTRA_VERIFY_TYPE, verifyType)
                }
            )
        }

        /**
         * Hosts the page in a SimpleActivity with the same two arguments as the other entry
         * points.
         */
        @JvmStatic
        fun launchInActivity(fragment: Fragment?, formatNumber: String, verifyType: Int) {
            SimpleActivity.show(
                fragment,
                PhoneCallOutVerifyCodeFragment::class.java.name,
                Bundle().apply {
                    putString(PhoneCallOutVerifyNumberFragment.EXTRA_FORMAT_NUMBER, formatNumber)
                    putInt(PhoneCallOutVerifyNumberFragment.EXTRA_VERIFY_TYPE, verifyType)
                },
                0,
                2
            )
        }
    }
}
