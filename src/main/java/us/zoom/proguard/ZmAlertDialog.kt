/*
 * Alert dialog helpers: a Builder subclass of the platform AlertDialog.Builder, and showDialog,
 * which builds and shows a two-button dialog on the given activity.
 */
package us.zoom.proguard

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import us.zoom.uicommon.activity.ZMActivity

class ZmAlertDialog private constructor() {

    class Builder(context: Context) : AlertDialog.Builder(context)
}

object ZmDialogUtils {

    /**
     * positiveId and negativeId are string resource ids for the button labels. A null listener
     * still lets its button dismiss the dialog.
     */
    fun showDialog(
        activity: ZMActivity,
        cancelable: Boolean,
        title: String,
        message: String,
        positiveId: Int,
        positiveListener: DialogInterface.OnClickListener?,
        negativeId: Int,
        negativeListener: DialogInterface.OnClickListener?
    ) {
        ZmAlertDialog.Builder(activity)
            .setCancelable(cancelable)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveId, positiveListener)
            .setNegativeButton(negativeId, negativeListener)
            .create()
            .show()
    }
}
