/*
 * Small activity helpers for hiding the keyboard and for the closing transition.
 */
package us.zoom.proguard

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object ActivityUiHelper {

    fun hideSoftKeyboard(activity: Activity?, view: View?) {
        // Returns without doing anything when the activity or the view's window token is missing.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view?.windowToken ?: return, 0)
    }

    /**
     * Plays the closing transition of a finished page.
     */
    fun onActivityFinished(activity: Activity) {
        // Fade in and fade out replace the default animation. Call it right after finish().
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
