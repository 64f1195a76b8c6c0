/*
 * Wraps subclass content in a shared selectable cell layout. onViewInflated adds the content view
 * to containerView once, render passes that view to bindContent, and bind sets the icon's
 * activated and enabled state. Only an enabled cell gets a click listener, which calls
 * onItemClicked.
 */
package com.garvira.android.ui.base

import android.content.Context
import android.view.View
import androidx.core.view.get
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.setSelectableBackground
import kotlinx.android.synthetic.main.cell_selectable.view.*

abstract class SelectableComponent<Props : Any>(
        owner: LifecycleOwner,
        private val isSelected: Boolean,
        private val isEnabled: Boolean
) : ConnectedCell<Props>(owner, R.layout.cell_selectable) {

    override fun bind(view: View) {
        super.bind(view)

        view.iconView.isActivated = isSelected
        view.iconView.isEnabled = isEnabled

        if (isEnabled) {
            // onItemClicked receives the cell view's context.
            view.setOnClickListener { onItemClicked(view.context) }
            view.setSelectableBackground()
        }
        else {
            // Clears any click listener and selectable background left from an earlier bind of a reused view.
            view.setOnClickListener(null)
            view.isClickable = false
            view.setBackgroundResource(0)
        }
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        // Render reads the content view back as containerView's first child, so it must be the
        // first child added there.
        view.containerView.addView(createContentView(view.context))
    }

    // Declared final, so subclasses update their content only through bindContent.
    final override fun render(props: Props, oldProps: Props?, view: View) {
        val contentView = view.containerView[0]

        bindContent(props, oldProps, contentView)
    }

    protected abstract fun createContentView(context: Context): View

    protected abstract fun bindContent(props: Props, oldProps: Props?, view: View)

    protected abstract fun onItemClicked(context: Context)
}
