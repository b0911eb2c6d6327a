package us.zoom.libtools.utils

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File

object ZmDeviceUtils {

    /**
     * True on a tablet: a smallest width of at least 600dp.
     */
    fun isTabletNew(context: Context?): Boolean =
        context != null && context.resources.configuration.smallestScreenWidthDp >= 600

    fun getCpuCores(): Int = Runtime.getRuntime().availableProcessors()

    /**
     * (total, available) bytes of the data storage.
     */
    fun getRomStorageSize(): Pair<Long, Long> = getStorageSize(Environment.getDataDirectory())

    /**
     * (total, available) bytes of the external storage.
     */
    fun getSDCardStorageSize(): Pair<Long, Long> = getStorageSize(Environment.getExternalStorageDirectory())

    private fun getStorageSize(dir: File): Pair<Long, Long> {
        val statFs = StatFs(dir.path)
        return Pair(statFs.totalBytes, statFs.availableBytes)
    }
}
