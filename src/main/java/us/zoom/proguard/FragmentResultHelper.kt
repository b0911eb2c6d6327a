package us.zoom.proguard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/**
 * Hands a page's result to the fragment registered under the target id in the page's arguments,
 * for pages that are not started for an activity result.
 */
object FragmentResultHelper {

    private const val ARG_RESULT_TARGET_ID = "result_target_id"
    private const val ARG_RESULT_REQUEST_CODE = "result_request_code"

    private val targets = HashMap<String, WeakReference<Fragment>>()

    fun putResultTarget(args: Bundle, targetId: String, requestCode: Int) {
        args.putString(ARG_RESULT_TARGET_ID, targetId)
        args.putInt(ARG_RESULT_REQUEST_CODE, requestCode)
    }

    fun registerResultListener(fragment: Fragment, targetId: String) {
        targets[targetId] = WeakReference(fragment)
    }

    /**
     * Calls the target's onActivityResult(requestCode, RESULT_OK, an intent with bundle's extras).
     */
    @Suppress("DEPRECATION")
    fun setResult(fragment: Fragment, bundle: Bundle) {
        val args = fragment.arguments ?: return
        val target = targets[args.getString(ARG_RESULT_TARGET_ID)]?.get() ?: return
        target.onActivityResult(args.getInt(ARG_RESULT_REQUEST_CODE), Activity.RESULT_OK, Intent().putExtras(bundle))
    }
}
