/*
 * Builders of small Bundles. ZmBundleUtils.create delegates to BundleFactory.of, and IntBundles
 * holds a single int.
 */
package us.zoom.proguard

import android.os.Bundle

object BundleFactory {

    /**
     * Null values are stored as null strings, not skipped. If the two keys are equal, value2 wins.
     */
    fun of(key1: String, value1: String?, key2: String, value2: String?): Bundle = Bundle().apply {
        putString(key1, value1)
        putString(key2, value2)
    }
}

object ZmBundleUtils {

    fun create(key1: String, value1: String?, key2: String, value2: String?): Bundle =
        BundleFactory.of(key1, value1, key2, value2)
}

object IntBundles {

    fun of(key: String, value: Int): Bundle = Bundle().apply { putInt(key, value) }
}
