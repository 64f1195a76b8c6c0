package com.garvira.android.flux.states

import com.garvira.android.R.id as IdRes2

/**
 * Bottom-navigation destinations of the home screen.
 *
 * @property requiresAuthentication Whether this tab requires authentication.
 */
enum class HomeTab(
    val menuItemId: Int,
    val analyticsName: String,
    val requiresAuthentication: Boolean
) {
    /**
     * Menu item IDs must be distinct, since fromMenuItemId returns the first tab that matches.
     */
    NEWS(IdRes2.tabNews, "Home", true),
    MY_BOOKS(IdRes2.tabMyBooks, "My Books", true),
    EXPLORE(IdRes2.tabExplore, "Bookstore", false),
    MY_STATS(IdRes2.tabMyStats, "Statistics", true),
    MORE(IdRes2.tabMore, "Menu", false);

    companion object {
        /**
         * Resolves the [HomeTab] for a menu item ID,
         * or null when the item does not correspond to a known tab.
         */
        fun fromMenuItemId(menuItemId: Int): HomeTab? =
            values().firstOrNull { it.menuItemId == menuItemId }
    }
}
