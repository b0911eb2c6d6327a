/*
 * Robolectric tests of call-out number verification across the number page and the code page. Each
 * test opens pages through their launchers and clicks views by id. Pages.idle drains the main
 * looper so that posted listener callbacks and started activities are ready. The tests then check
 * the events recorded from ZmEventDispatcher or the latest alert dialog's message.
 */
package com.belrozo.videobox.fragment.tablet.settings

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belrozo.videobox.Pages
import com.belrozo.videobox.sip.server.IDataServiceListenerUI
import com.belrozo.videobox.sip.server.PhoneSystemBackend
import com.belrozo.videobox.sip.server.SipCallOutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import us.zoom.proguard.ContainerDialogFragment
import us.zoom.proguard.SipCallOutSubmitPhoneNumberEvent
import us.zoom.proguard.SipCallOutSubmitVerifyCodeSuccessEvent
import us.zoom.proguard.ZmEventDispatcher
import us.zoom.videomeetings.R

@RunWith(RobolectricTestRunner::class)
class PhoneCallOutVerifyTest {

    /**
     * Every event posted while the test runs, in posting order.
     */
    private val events = mutableListOf<Any>()

    @Before
    fun listen() {
        // Subscribes before each test, so the list sees events from the opening of the first page
        // onward.
        ZmEventDispatcher.getInstance().subscribe { events.add(it) }
    }

    /**
     * Opens the number page inside SimpleActivity. It passes "+44 " plus the number as the display
     * number, the bare number, and GB as the region.
     */
    private fun openNumberPage(number: String, supportCallMe: Boolean = true): Activity {
        val caller = Pages.caller()
        PhoneCallOutVerifyNumberFragment.launchInActivity(caller, "+44 $number", number, "GB", supportCallMe)
        return Pages.openStarted(caller.requireActivity())
    }

    /**
     * Continue starts the code page. Idle lets the click's posted work run first, and then
     * openStarted takes that intent from the number page's activity.
     */
    private fun continueToCodePage(numberPage: Activity): Activity {
        numberPage.findViewById<View>(R.id.btnContinue).performClick()
        Pages.idle()
        return Pages.openStarted(numberPage)
    }

    /** The code as a user reads it in the back end's log. */
    private fun loggedCode() = ShadowLog.getLogsForTag(PhoneSystemBackend.LOG_TAG).last().msg.substringAfterLast(": ")

    /**
     * Throws if no alert dialog has been shown yet.
     */
    private fun latestDialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun numberPageRequestsACallAndOpensTheCodePage() {
        val numberPage = openNumberPage("7400123456")
        // The mask keeps the last four digits. "7400123456" has ten characters, so it becomes six
        // stars followed by "3456", shown after the "+44 " prefix.
        assertEquals("+44 ******3456", numberPage.findViewById<TextView>(R.id.txtSecurityPhoneNumber).text.toString())
        numberPage.findViewById<View>(R.id.radioCallMe).performClick()

        val codePage = continueToCodePage(numberPage)

        assertEquals(
            codePage.getString(R.string.zm_pbx_call_out_verify_code_call_me_msg_781014),
            codePage.findViewById<TextView>(R.id.txtPhoneSecurity).text.toString()
        )
        // The submitted event carries the bare digits, not the display form with "+44 ".
        assertEquals("7400123456", events.filterIsInstance<SipCallOutSubmitPhoneNumberEvent>().last().phoneNumber)
    }

    @Test
    fun codePageSubmitsTheLoggedCode() {
        val codePage = continueToCodePage(openNumberPage("7400123456"))
        // Types the code that the back end logged, which is the correct one.
        codePage.findViewById<EditText>(R.id.editVerifyCode).setText(loggedCode())
        codePage.findViewById<View>(R.id.btnConfirm).performClick()
        Pages.idle()

        assertTrue(events.any { it is SipCallOutSubmitVerifyCodeSuccessEvent })
    }

    @Test
    fun callChoiceNeedsSupportCallMe() {
        val numberPage = openNumberPage("7400123456", supportCallMe = false)

        assertFalse(numberPage.findViewById<View>(R.id.radioCallMe).isEnabled)
        assertEquals(View.VISIBLE, numberPage.findViewById<View>(R.id.txtCallMeTips).visibility)
    }

    @Test
    fun requestErrorsShowTheirMessages() {
        // A two-digit number gives the invalid-number message.
        val numberPage = openNumberPage("12")
        numberPage.findViewById<View>(R.id.btnContinue).performClick()
        Pages.idle()
        assertEquals(numberPage.getString(R.string.zm_pbx_call_out_phone_confirm_phone_error_invalid_tips_553196), latestDialogMessage())

        // Requests directly through the manager, not the page's button. The test expects the SMS
        // error text for this number.
        SipCallOutManager.requestVerificationInfo("GB", "2079460018", 0)
        Pages.idle()
        assertEquals(numberPage.getString(R.string.zm_pbx_call_out_phone_confirm_phone_error_sms_tips_553196), latestDialogMessage())

        // Results can be injected straight into the listener hub. Code 6701 is expected to show
        // the internal-error message, and code 42 the carrier error message.
        IDataServiceListenerUI.getInstance().onRequestVerificationInfoResult(6701, null)
        Pages.idle()
        assertEquals(numberPage.getString(R.string.zm_pbx_call_out_phone_confirm_phone_error_internal_error_tips_553196), latestDialogMessage())

        IDataServiceListenerUI.getInstance().onRequestVerificationInfoResult(42, null)
        Pages.idle()
        assertEquals(numberPage.getString(R.string.zm_pbx_switch_to_carrier_error_des_102668), latestDialogMessage())
    }

    @Test
    fun confirmIsEnabledOnlyWithText() {
        val caller = Pages.caller()
        PhoneCallOutVerifyCodeFragment.launchInActivity(caller, "+44 7400 123456", 0)
        val codePage = Pages.openStarted(caller.requireActivity())
        val code = codePage.findViewById<EditText>(R.id.editVerifyCode)
        val confirm = codePage.findViewById<View>(R.id.btnConfirm)

        // A single character enables Confirm, and clearing the field disables it again.
        code.setText("1")
        assertTrue(confirm.isEnabled)
        code.setText("")
        assertFalse(confirm.isEnabled)
    }

    @Test
    fun wrongCodeShowsItsErrorAndTextAgainResubmits() {
        val codePage = continueToCodePage(openNumberPage("7400123456"))
        val code = codePage.findViewById<EditText>(R.id.editVerifyCode)
        // A wrong code must show its error with "Text again" as the negative button. Typing the
        // logged code and pressing that button resubmits and succeeds.
        code.setText("wrong")
        codePage.findViewById<View>(R.id.btnConfirm).performClick()
        Pages.idle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(codePage.getString(R.string.zm_pbx_call_out_phone_verify_code_error_tips1_553196), latestDialogMessage())
        val textAgain = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(codePage.getString(R.string.zm_pbx_call_out_text_again_755350), textAgain.text.toString())

        code.setText(loggedCode())
        textAgain.performClick()
        Pages.idle()
        assertTrue(events.any { it is SipCallOutSubmitVerifyCodeSuccessEvent })
    }

    /**
     * The sw600dp qualifier makes the device a tablet under the 600dp smallest-width rule of
     * ZmDeviceUtils.isTabletNew.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletPushesTheCodePageIntoTheContainer() {
        val caller = Pages.caller()
        // Launching with a fragment manager shows the pages in a ContainerDialogFragment added to
        // the caller's child manager.
        PhoneCallOutVerifyNumberFragment.launch(caller.childFragmentManager, "+44 7400 123456", "7400123456", "GB", true)
        Pages.idle()
        val container = caller.childFragmentManager.fragments.single() as ContainerDialogFragment
        val pages = container.childFragmentManager

        pages.fragments.single().requireView().findViewById<View>(R.id.btnContinue).performClick()
        Pages.idle()

        assertTrue(pages.fragments.single() is PhoneCallOutVerifyCodeFragment)
        // Continue replaced the number page inside the container. One page remains and there is
        // one back stack entry, so going back returns to the number page.
        assertEquals(1, pages.backStackEntryCount)
    }
}
