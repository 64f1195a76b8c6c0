/*
 * Recolors a toolbar for a reader theme. The navigation, overflow and menu icons are tinted with
 * the theme's selection color, and the search view's text, hint, close button and background are
 * restyled. The theme is also forwarded to any descendant that implements ThemeChangeListener. The
 * theme is stored so that adding or removing a child applies it again on the main thread.
 */
package com.garvira.android.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.forEachDescendant
import com.garvira.android.extensions.tint
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.garvira.android.R.color as Colors
import com.garvira.android.R.id as Ids

/**
 * A toolbar that ensures its children retain their colors even when the app theme changes.
 * Optionally, you can supply an [ItemFilter] to decide which menu items should be tinted.
 */
class ThemableToolbar(context: Context, attributes: AttributeSet?) : Toolbar(context, attributes),
    ThemeChangeListener {

    /**
     * Decides which menu items get tinted when this toolbar's theme changes.
     */
    var delegate: ItemFilter? = null

    /**
     * Stays null until the init block applies WHITE; the child add and remove hooks skip the
     * reapply while it is null.
     */
    private var readerTheme: ReaderTheme? = null

    init {
        // Must follow the readerTheme declaration. Kotlin runs initializers in order, so if placed
        // earlier, the null initializer would overwrite the stored WHITE.
        onThemeChanged(ReaderTheme.WHITE)
    }

    private fun tintMenuIcons(actionMenuView: ActionMenuView, readerTheme: ReaderTheme) {
        val menu = actionMenuView.menu ?: return
        // If the selection color can't be resolved, no menu item is tinted.
        val tintList = ContextCompat.getColorStateList(context, readerTheme.selectionColor) ?: return

        for (index in (0 until menu.size())) {
            val menuItem = menu.getItem(index) ?: continue
            // With no delegate, every item is tinted; with one, only items whose id it approves
            // are tinted.
            if (delegate != null && !delegate!!.shouldTintItem(menuItem.itemId)) continue
            // Items without an icon stay as they are.
            menuItem.icon = menuItem.icon?.let { tint(it, tintList) }
        }
    }

    private fun tintSearchView(searchView: SearchView, readerTheme: ReaderTheme) {
        // Each part of the search view is looked up by id, and any part that isn't found is
        // skipped.
        searchView.findViewById<TextView>(Ids.search_text)?.let {
            it.setTextColor(
                ContextCompat.getColor(
                    it.context,
                    if (readerTheme.isLight) Colors.text_primary_light else Colors.text_primary_dark
                )
            )
            it.setHintTextColor(
                ContextCompat.getColor(
                    it.context,
                    if (readerTheme == ReaderTheme.BLACK) Colors.hint_black else Colors.hint_default
                )
            )
        }
        ContextCompat.getColorStateList(context, readerTheme.selectionColor)?.let { tintList ->
            searchView.findViewById<ImageView?>(Ids.search_close_btn)?.let {
                it.drawable?.let { drawable -> it.setImageDrawable(tint(drawable, tintList)) }
            }
        }
        searchView.findViewById<View?>(Ids.search_background)?.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onThemeChanged(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme

        ContextCompat.getColorStateList(context, readerTheme.selectionColor)?.let { tintList ->
            navigationIcon = navigationIcon?.let { tint(it, tintList) }
            overflowIcon = overflowIcon?.let { tint(it, tintList) }
        }

        // Only the first matching branch runs, so a descendant that is a ThemeChangeListener gets
        // only its own callback and no tinting here.
        forEachDescendant { view ->
            when (view) {
                is ThemeChangeListener -> view.onThemeChanged(readerTheme)
                is ActionMenuView -> tintMenuIcons(view, readerTheme)
                is SearchView -> tintSearchView(view, readerTheme)
            }
        }
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // Launched on the main dispatcher instead of run inline, so the theme is applied after the
        // child change has finished.
        GlobalScope.launch(Dispatchers.Main) {
            readerTheme?.let(::onThemeChanged)
        }
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        GlobalScope.launch(Dispatchers.Main) {
            readerTheme?.let(::onThemeChanged)
        }
    }

    /**
     * Implement this to specify which items should be tinted while others will be skipped.
     */
    interface ItemFilter {
        /**
         * Returns true by default, so an implementation that overrides nothing tints every item.
         */
        fun shouldTintItem(itemId: Int) = true
    }
}
