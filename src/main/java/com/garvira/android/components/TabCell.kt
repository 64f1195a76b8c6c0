/*
 * Rebuilds a TabLayout from an ItemListState on each bind and reports the chosen item's target
 * through the state's callback. Tabs are added unselected, and the listener is attached only after
 * all tabs exist, so building the row calls nothing. unbind removes the listener so a recycled
 * layout does not call an old state.
 */
package com.garvira.android.components

import android.view.View
import androidx.core.content.ContextCompat
import com.garvira.android.R
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.tabs.TabLayout

/**
 * A row of tabs, one per item of the list; choosing a tab hands its target to the list's callback.
 * No tab is selected until the user picks one.
 */
class TabCell<T : Any>(private val state: ItemListState<T>) : BaseEpoxyModel(R.layout.tab_cell) {

    init {
        id("TabCell", state.toString())
    }

    override val data get() = state

    override fun bind(view: View) {
        super.bind(view)
        val tabs = view.findViewById<TabLayout>(R.id.tabLayout)
        // Old listeners and tabs are cleared first, because a recycled TabLayout may still hold a
        // previous state's.
        tabs.clearOnTabSelectedListeners()
        tabs.removeAllTabs()
        state.list.forEach { item ->
            val tab = tabs.newTab().setText(item.label)
            // An icon id of 0 means no icon, and a color of 0 leaves the icon untinted.
            if (item.iconResId != 0) {
                tab.setIcon(item.iconResId)
                if (item.colorResId != 0) {
                    // mutate() makes the tint apply only to this tab's drawable, not to other
                    // users of the same resource.
                    tab.icon?.mutate()?.setTint(ContextCompat.getColor(view.context, item.colorResId))
                }
            }
            tabs.addTab(tab, false)
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tab position is the list index; getOrNull ignores a position outside the
                // list.
                state.list.getOrNull(tab.position)?.let { state.callback(it.target) }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            // Choosing the already selected tab again calls nothing.
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    override fun unbind(view: View) {
        view.findViewById<TabLayout>(R.id.tabLayout).clearOnTabSelectedListeners()
        super.unbind(view)
    }
}
