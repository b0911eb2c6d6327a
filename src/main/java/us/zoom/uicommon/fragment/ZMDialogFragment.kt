package us.zoom.uicommon.fragment

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.UUID

/**
 * Base of the app's pages, shown either as a dialog or embedded in a host.
 */
open class ZMDialogFragment : DialogFragment() {

    /**
     * Identifies this instance to FragmentResultHelper; kept across recreation.
     */
    var fragmentResultTargetId: String = UUID.randomUUID().toString()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getString(KEY_RESULT_TARGET_ID)?.let { fragmentResultTargetId = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_RESULT_TARGET_ID, fragmentResultTargetId)
    }

    /**
     * Type 1 is the manager this fragment lives in, its parent's.
     */
    fun getFragmentManagerByType(type: Int): FragmentManager? = if (isAdded) parentFragmentManager else null

    /**
     * Leaves the page: a dialog is dismissed, an embedded page finishes its host activity.
     */
    fun finishFragment(animate: Boolean) {
        if (showsDialog) {
            dismissAllowingStateLoss()
        } else {
            activity?.finish()
        }
    }

    companion object {
        private const val KEY_RESULT_TARGET_ID = "fragment_result_target_id"
    }
}
