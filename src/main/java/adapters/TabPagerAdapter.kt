/*
 * Supplies the two pages of the notifications pager, in tab order. Position 0 gets a new
 * NotificationsListFragment, any other position a TabRequestsFragment, and only the page on screen
 * is resumed.
 */
package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.garvira.android.features.notifications.fragments.NotificationsListFragment
import com.garvira.android.features.notifications.fragments.TabRequestsFragment

/**
 * The pages of the notifications screen, in the order of its tabs: the notifications, then the
 * requests to answer.
 */
class TabPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Must agree with getItem, where every position other than 0 yields the requests page.
     */
    override fun getCount(): Int = 2

    override fun getItem(position: Int): Fragment =
        if (position == 0) NotificationsListFragment() else TabRequestsFragment()
}
