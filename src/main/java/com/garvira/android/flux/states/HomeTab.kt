package com.garvira.android.flux.states

import com.garvira.android.R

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
    NEWS(R.id.tabNews, "Home", true),
    MY_BOOKS(R.id.tabMyBooks, "My Books", true),
    EXPLORE(R.id.tabExplore, "Bookstore", false),
    MY_STATS(R.id.tabMyStats, "Statistics", true),
    MORE(R.id.tabMore, "Menu", false);

    companion object {
        /**
         * Resolves the [HomeTab] for a menu item ID,
         * or null when the item does not correspond to a known tab.
         */
        fun fromMenuItemId(menuItemId: Int): HomeTab? =
            values().firstOrNull { it.menuItemId == menuItemId }
    }
}
