/*
 * Thin wrappers over android.util.Log at the info, debug, warn and error levels.
 */
package us.zoom.proguard

import android.util.Log

object ZmLogger {

    fun log(tag: String, format: String, vararg args: Any?) {
        // String.format throws when args do not match the format's specifiers.
        Log.i(tag, String.format(format, *args))
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
