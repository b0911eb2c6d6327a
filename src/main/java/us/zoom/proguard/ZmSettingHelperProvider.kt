/*
 * Holds the app-wide ZmSettingHelper, which masks text for display.
 */
package us.zoom.proguard

object ZmSettingHelperProvider {

    /**
     * Stays null until VideoBoxApplication.onCreate sets it.
     */
    private var settingHelper: ZmSettingHelper? = null

    fun setSettingHelper(helper: ZmSettingHelper?) {
        settingHelper = helper
    }

    fun getSettingHelper(): ZmSettingHelper? = settingHelper
}

/**
 * Masking example: "12345" gives "*2345". Text of four characters or fewer comes back unchanged.
 */
class ZmSettingHelper {

    /**
     * Masks all but the last four characters: "7700900123" gives "******0123".
     */
    fun getMaskSensitiveInfo(text: String): String =
        if (text.length <= 4) text else "*".repeat(text.length - 4) + text.takeLast(4)
}
