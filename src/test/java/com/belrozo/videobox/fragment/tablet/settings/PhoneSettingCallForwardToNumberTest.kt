/*
 * Drives the call-forward number page through Robolectric and checks what its save hands back.
 * Phone-size tests launch the page as an activity, type into the number field, click save and read
 * three extras from the result intent. The tablet test shows the page inside a dialog container
 * under a fragment instead. The number rules follow the account settings that PhoneSystemBackend
 * reads from system properties, so tests that set them rely on resetAccount clearing them
 * afterwards.
 */
package com.belrozo.videobox.fragment.tablet.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belrozo.videobox.Pages
import com.belrozo.videobox.SimpleActivity
import com.belrozo.videobox.fragment.SelectCountryCodeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import us.zoom.proguard.ContainerDialogFragment
import us.zoom.proguard.FragmentResultHelper
import us.zoom.videomeetings.R

@RunWith(RobolectricTestRunner::class)
class PhoneSettingCallForwardToNumberTest {

    /** A caller that keeps the result it is handed. */
    class ResultCaller : Fragment() {
        var requestCode = 0
        var result: Intent? = null

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Cancelled results are ignored, so requestCode stays 0 and result null unless the
            // page returned OK.
            if (resultCode == Activity.RESULT_OK) {
                this.requestCode = requestCode
                result = data
            }
        }
    }

    @After
    fun resetAccount() {
        System.clearProperty("videobox.account.rawNumberMode")
        System.clearProperty("videobox.account.countryCode")
    }

    private fun openPage(): Activity {
        val caller = Pages.caller()
        PhoneSettingCallForwardToNumberFragment.launch(caller, 7)
        return Pages.openStarted(caller.requireActivity())
    }

    /** Types number on a new page, saves, and gives formatted number, national part and code. */
    private fun save(number: String): List<String?> {
        val page = openPage()
        page.findViewById<EditText>(R.id.editNumber).setText(number)
        page.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        val result = shadowOf(page).resultIntent
        // Callers depend on this order: formatted number, then national part, then calling code,
        // each null where the extra is missing.
        return listOf("result_formated_number", "result_phone_number", "result_country_code").map { result.getStringExtra(it) }
    }

    private fun pick(list: ListView, text: String) {
        // first throws when no row's item equals text, so a renamed country fails here rather than
        // clicking a wrong row; the position doubles as the row id.
        val position = (0 until list.count).first { list.adapter.getItem(it) == text }
        list.performItemClick(null, position, position.toLong())
        Pages.idle()
    }

    @Test
    fun savingReturnsTheFormattedNumber() {
        // With the default account code 44, the spaced "020 7946 0018" loses its leading 0 and
        // spaces, giving national part 2079460018 and formatted +442079460018.
        assertEquals(listOf("+442079460018", "2079460018", "44"), save("020 7946 0018"))
    }

    @Test
    fun numberFormsAndRawMode() {
        assertEquals(listOf("+33123456789", "123456789", "33"), save("+33 1 23 45 67 89"))
        assertEquals(listOf("+442079460018", "2079460018", "44"), save("2079460018"))
        // In raw mode the typed digits are kept as they are, so the leading 0 survives:
        // 02079460018 becomes +4402079460018.
        System.setProperty("videobox.account.rawNumberMode", "true")
        assertEquals(listOf("+4402079460018", "02079460018", "44"), save("02079460018"))
    }

    @Test
    fun saveNeedsACountryAndFiveTo36Characters() {
        val page = openPage()
        val number = page.findViewById<EditText>(R.id.editNumber)
        val save = page.findViewById<View>(R.id.btnSave)
        // Checks both edges of the length range: 4 and 37 characters keep save off, while 5 and 36
        // turn it on; the text doubles as the failure message.
        for ((text, enabled) in listOf("1234" to false, "12345" to true, "1".repeat(36) to true, "1".repeat(37) to false)) {
            number.setText(text)
            assertEquals(text, enabled, save.isEnabled)
        }

        // Account code 0 together with a qualifier that has no region is expected to leave the
        // page without a country, so even a five-character number can't be saved.
        System.setProperty("videobox.account.countryCode", "0")
        RuntimeEnvironment.setQualifiers("en")
        val noCountryPage = openPage()
        noCountryPage.findViewById<EditText>(R.id.editNumber).setText("12345")
        assertFalse(noCountryPage.findViewById<View>(R.id.btnSave).isEnabled)
    }

    @Test
    fun phonePickerSetsTheCountry() {
        val page = openPage()
        page.findViewById<View>(R.id.btnSelectCountryCode).performClick()
        // The country button starts the picker for a result; Robolectric does not launch it, so
        // the test builds the picker itself from the recorded intent.
        val request = shadowOf(page).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SimpleActivity::class.java, request.intent).setup().get()
        pick(picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView, "+33 France")
        shadowOf(page).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        assertEquals("+33 France", page.findViewById<TextView>(R.id.txtCountryCode).text.toString())
    }

    /**
     * With the sw600dp qualifier, the test expects the page in a ContainerDialogFragment under the
     * caller rather than in a started activity.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletResultReachesTheRegisteredTargetWithThePickedCountry() {
        val caller = Pages.caller(ResultCaller()) as ResultCaller
        FragmentResultHelper.registerResultListener(caller, "caller")
        PhoneSettingCallForwardToNumberFragment.showDialogForFragment(caller, "caller", 9)
        Pages.idle()
        val container = caller.childFragmentManager.fragments.single() as ContainerDialogFragment
        val page = container.childFragmentManager.fragments.single().requireView()

        page.findViewById<View>(R.id.btnSelectCountryCode).performClick()
        Pages.idle()
        // On a tablet the picker joins the container's child fragments rather than starting an
        // activity, and its root view is the ListView itself.
        val picker = container.childFragmentManager.fragments.filterIsInstance<SelectCountryCodeFragment>().single()
        pick(picker.requireView() as ListView, "+33 France")
        assertEquals("+33 France", page.findViewById<TextView>(R.id.txtCountryCode).text.toString())

        page.findViewById<EditText>(R.id.editNumber).setText("123456789")
        page.findViewById<View>(R.id.btnSave).performClick()
        Pages.idle()

        // The result arrives through onActivityResult with the request code 9 given at show time,
        // and afterwards the container has left the caller.
        assertEquals(9, caller.requestCode)
        assertEquals("+33123456789", caller.result!!.getStringExtra("result_formated_number"))
        assertTrue(caller.childFragmentManager.fragments.isEmpty())
    }
}
