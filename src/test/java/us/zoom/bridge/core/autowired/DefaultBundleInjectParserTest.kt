/*
 * Checks that DefaultBundleInjectParser reads a Bundle stored under an Autowired name from an
 * activity's intent extras or a fragment's arguments. It also checks that every other input tried
 * gives null.
 */
package us.zoom.bridge.core.autowired

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import us.zoom.proguard.Autowired
import us.zoom.uicommon.activity.ZMActivity

@RunWith(RobolectricTestRunner::class)
class DefaultBundleInjectParserTest {

    private val parser = DefaultBundleInjectParser()
    /**
     * Both places store this one bundle, so a returned bundle whose "name" is "value" shows that
     * the lookup found it.
     */
    private val nested = Bundle().apply { putString("name", "value") }

    @Test
    fun readsTheNestedBundleFromActivityExtrasAndFragmentArguments() {
        val activity = Robolectric.buildActivity(ZMActivity::class.java, Intent().putExtra("nested", nested)).setup().get()
        assertEquals("value", parser.parse("inject", activity, Autowired("nested", 0))!!.getString("name"))

        val fragment = Fragment().apply { arguments = Bundle().apply { putBundle("nested", nested) } }
        assertEquals("value", parser.parse("inject", fragment, Autowired("nested", 0))!!.getString("name"))
    }

    @Test
    fun givesNullOtherwise() {
        val fragment = Fragment().apply {
            arguments = Bundle().apply {
                putBundle("nested", nested)
                putString("text", "not a bundle")
            }
        }
        // Each line changes one input from the passing case: a null first argument, 1 instead of
        // 0, a plain object as target, a missing key, and a string under the key.
        assertNull(parser.parse(null, fragment, Autowired("nested", 0)))
        assertNull(parser.parse("inject", fragment, Autowired("nested", 1)))
        assertNull(parser.parse("inject", Any(), Autowired("nested", 0)))
        assertNull(parser.parse("inject", fragment, Autowired("missing", 0)))
        assertNull(parser.parse("inject", fragment, Autowired("text", 0)))
    }
}
