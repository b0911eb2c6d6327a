package com.belrozo.videobox

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import us.zoom.uicommon.activity.ZMActivity

/**
 * Shows one fragment, named by class, with its arguments.
 */
class SimpleActivity : ZMActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, intent.getStringExtra(EXTRA_FRAGMENT_CLASS)!!)
            fragment.arguments = intent.getBundleExtra(EXTRA_FRAGMENT_ARGS)
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    companion object {
        private const val EXTRA_FRAGMENT_CLASS = "fragment_class"
        private const val EXTRA_FRAGMENT_ARGS = "fragment_args"

        /**
         * Starts the page from fragment for requestCode; animType is the caller's transition hint,
         * and this activity opens with the default one.
         */
        @JvmStatic
        fun show(fragment: Fragment?, className: String, args: Bundle?, requestCode: Int, animType: Int) {
            if (fragment == null) {
                return
            }
            val intent = Intent(fragment.requireContext(), SimpleActivity::class.java)
                .putExtra(EXTRA_FRAGMENT_CLASS, className)
                .putExtra(EXTRA_FRAGMENT_ARGS, args)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
