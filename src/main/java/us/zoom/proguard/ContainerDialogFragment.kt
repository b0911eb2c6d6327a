/*
 * A dialog whose whole view is one FrameLayout. On first creation it instantiates the page class
 * named in its arguments and adds that page there. addFragment then swaps later pages in through
 * the child fragment manager's back stack. show packs the class name and page arguments into this
 * fragment's arguments.
 */
package us.zoom.proguard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import us.zoom.uicommon.fragment.ZMDialogFragment
import us.zoom.videomeetings.R

/**
 * A dialog that holds pages: the first one named by class, later ones added on its back stack.
 */
class ContainerDialogFragment : ZMDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.panelFragmentContent }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skipped on recreation, because the child fragment manager restores the pages it already
        // held.
        if (savedInstanceState == null) {
            val args = requireArguments()
            // The !! throws if the arguments lack the class name; show is what sets it.
            val page = childFragmentManager.fragmentFactory.instantiate(requireContext().classLoader, args.getString(ARG_CLASS_NAME)!!)
            page.arguments = args.getBundle(ARG_PAGE_ARGS)
            childFragmentManager.beginTransaction().add(R.id.panelFragmentContent, page).commit()
        }
    }

    /**
     * Shows fragment as the next page; popping the back stack returns to the one before.
     */
    fun addFragment(fragment: Fragment) {
        // The first page was added without a back stack entry. So after one addFragment,
        // backStackEntryCount is 1, and popping returns to the first page, as the tablet test
        // checks.
        childFragmentManager.beginTransaction()
            .replace(R.id.panelFragmentContent, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun showChildFragment(fragment: Fragment) = addFragment(fragment)

    companion object {
        private const val ARG_CLASS_NAME = "container_class_name"
        private const val ARG_PAGE_ARGS = "container_page_args"

        @JvmStatic
        fun show(fragmentManager: FragmentManager?, className: String, args: Bundle?) {
            if (fragmentManager == null) {
                return
            }
            val container = ContainerDialogFragment()
            container.arguments = Bundle().apply {
                putString(ARG_CLASS_NAME, className)
                putBundle(ARG_PAGE_ARGS, args)
            }
            // The class name doubles as the tag, so findFragmentByTag(className) finds the
            // container.
            container.show(fragmentManager, className)
        }
    }
}
