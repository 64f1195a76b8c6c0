/*
 * Base for RecyclerView holders. The constructor inflates the layout with attachToRoot false,
 * because RecyclerView attaches item views itself; subclasses implement bind and may override
 * unbind.
 */
package app.ui.base

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView view holder that inflates [layoutRes] into [parent] and binds one [Data] item.
 */
abstract class BaseViewHolder<Data>(parent: ViewGroup, @LayoutRes layoutRes: Int) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)) {

    abstract fun bind(data: Data)

    /**
     * Called when the holder is recycled; subclasses clear what bind set.
     */
    open fun unbind() {}
}
