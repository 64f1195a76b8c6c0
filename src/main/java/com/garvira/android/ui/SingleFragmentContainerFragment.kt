/*
 * Shows one child fragment inside a bottom sheet that uses the fragment_single_container layout.
 * Subclasses supply the child through createChildFragment. Each time the view is created, the base
 * setup runs first and then the child is placed in the container.
 */
package com.garvira.android.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts

abstract class SingleFragmentContainerFragment
    : BaseBottomSheetFragment(Layouts.fragment_single_container)
{
    /*
     * abstract protected fun
     */

    abstract protected fun createChildFragment(): Fragment

    /*
     * override public fun
     */

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // configure the child fragment
        val childFragment = createChildFragment()
        childFragmentManager.beginTransaction().run {
            // replace removes whatever fragment already sits in the container, so re-creating the
            // view never stacks a second child.
            replace(
                Ids.container,
                childFragment
            )
            // This commits even after state has been saved, but that transaction may then be lost
            // on restore.
            commitAllowingStateLoss()
        }
    }
}
