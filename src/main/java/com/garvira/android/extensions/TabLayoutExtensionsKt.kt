/*
 * Reads a TabLayout's tabs: the selected tab, or each tab by index in order, any of which may be
 * null.
 */
package com.garvira.android.extensions

import com.google.android.material.tabs.TabLayout

fun TabLayout.selectedTab(): TabLayout.Tab? = getTabAt(selectedTabPosition)

fun TabLayout.tabSequence(): Sequence<TabLayout.Tab?> = (0 until tabCount).asSequence()
  .map { tabIndex: Int -> getTabAt(tabIndex) }
