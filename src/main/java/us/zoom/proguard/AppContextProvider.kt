/*
 * Returns the application context through VideoBoxApplication, and throws before its onCreate has
 * run.
 */
package us.zoom.proguard

import android.content.Context
import com.belrozo.videobox.VideoBoxApplication

object AppContextProvider {

    fun getAppContext(): Context = VideoBoxApplication.getNonNullInstance()
}
