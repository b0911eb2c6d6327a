/*
 * Contract for fragments that accept a result Bundle, which may be null.
 */
package us.zoom.proguard

import android.os.Bundle

interface TabletFragmentResultTarget {

    fun setTabletFragmentResult(result: Bundle?)
}
