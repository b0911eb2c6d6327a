/*
 * Shared base for phone settings pages. It fills in the title once the view exists and keeps at
 * most one waiting dialog.
 */
package com.belrozo.videobox.fragment.tablet.settings

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import us.zoom.uicommon.fragment.ZMDialogFragment
import us.zoom.videomeetings.R

/**
 * Base of the phone settings pages: a title and a waiting dialog.
 */
abstract class PhoneSettingBaseFragment : ZMDialogFragment(), View.OnClickListener {

    @Suppress("DEPRECATION")
    private var waitingDialog: ProgressDialog? = null

    override fun onClick(v: View?) {}

    abstract fun updateTitle()

    fun getTitleView(): TextView? = view?.findViewById(R.id.txtTitle)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the view exists, so getTitleView can find txtTitle when the subclass layout
        // has one.
        updateTitle()
    }

    @Suppress("DEPRECATION")
    fun showWaitingDialog(cancelable: Boolean) {
        // Closing the earlier dialog first keeps a reference to only the visible one, so no dialog
        // is left open without a reference.
        dismissWaitingDialog()
        waitingDialog = ProgressDialog(requireContext()).apply {
            setCancelable(cancelable)
            show()
        }
    }

    fun dismissWaitingDialog() {
        waitingDialog?.dismiss()
        // Cleared so that a second call does nothing.
        waitingDialog = null
    }
}
