/*
 * Base Epoxy model that inflates a fixed layout, calls a subclass hook right after inflation, and
 * tags each bound view with the model's data under model_data. Subclasses that override bind or
 * unbind must call super, so the tag and boundView are set and cleared together.
 */
package com.garvira.android.ui.base

import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R

abstract class BaseEpoxyModel(@LayoutRes private val layoutRes: Int) : EpoxyModel<View>() {

    private var boundView: View? = null
    open val data: Any? = null

    override fun getDefaultLayout(): Int =
        layoutRes

    @CallSuper
    override fun bind(view: View) {
        super.bind(view)

        // Expose the model's data on the bound view.
        view.setTag(R.id.model_data, data)
        boundView = view
    }

    @CallSuper
    override fun unbind(view: View) {
        boundView = null
        // Clearing the tag stops a recycled view from exposing stale data.
        view.setTag(R.id.model_data, null)
        super.unbind(view)
    }

    /**
     * Inflates the [View] and passes it to [onViewInflated].
     */
    final override fun buildView(parent: ViewGroup): View {
        val view = super.buildView(parent)
        onViewInflated(view)
        return view
    }

    protected open fun onViewInflated(view: View) {}
}
