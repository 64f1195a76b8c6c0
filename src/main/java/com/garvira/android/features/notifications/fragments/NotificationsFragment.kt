/*
 * Builds a two-tab screen whose TabLayout and ViewPager stay in step in both directions. Selecting
 * a tab moves the pager, and the pager's page-change listener moves the tab indicator back. The
 * pages come from TabPagerAdapter. The toolbar gets back navigation before the tabs are built.
 */
package com.garvira.android.features.notifications.fragments

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.garvira.android.R
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.ui.base.BaseFragment
import com.google.android.material.tabs.TabLayout
import adapters.TabPagerAdapter

class NotificationsFragment : BaseFragment(R.layout.fragment_notifications) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)
        setupTabs(view)
    }

    private fun setupTabs(view: View) {
        val tabs = arrayOf(getString(R.string.notifications), getString(R.string.requests))
        view.findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                view.findViewById<ViewPager>(R.id.view_pager).currentItem = tab.position
            }
        })

        // Tabs are added in array order, so a tab's position equals its index in tabs, and
        // onTabSelected uses that position directly as the pager page index.
        for (i in tabs.indices) {
            view.findViewById<TabLayout>(R.id.tabs).addTab(view.findViewById<TabLayout>(R.id.tabs).newTab().setText(tabs[i]))
        }

        // childFragmentManager nests the page fragments under this fragment rather than under the
        // activity.
        val adapter = TabPagerAdapter(childFragmentManager)
        view.findViewById<ViewPager>(R.id.view_pager).adapter = adapter
        view.findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(view.findViewById<TabLayout>(R.id.tabs)))
    }
}
