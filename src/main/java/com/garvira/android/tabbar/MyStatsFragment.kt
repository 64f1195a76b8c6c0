/*
 * Tab screen that shows reading statistics for the auth user id from the store, replacing its
 * child fragment each time that id changes.
 */
package com.garvira.android.tabbar

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.tabbar.MainFragment
import com.garvira.android.R
import com.garvira.android.features.stats.UserReadingStatsFragment
import com.garvira.android.flux.connect

class MyStatsFragment : MainFragment(R.layout.fragment_main_container) {
    private fun showUserStats(userId: String?) {
        val fragment: Fragment = if (userId != null) {
            val userFragment = UserReadingStatsFragment()
            // The id travels in the arguments bundle, so it survives fragment recreation.
            userFragment.arguments = UserReadingStatsFragment.newArguments(userId)
            userFragment
        } else {
            // A null id installs an empty Fragment, clearing any earlier stats view.
            Fragment()
        }
        childFragmentManager.beginTransaction()
                .replace(R.id.main_container, fragment)
                .commitAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to viewLifecycleOwner rather than the fragment, so the subscription follows the
        // view's lifetime, unlike the books tab.
        connect(
                store,
                viewLifecycleOwner,
                StatsUserIdSelector
        ) { userId, _ -> showUserStats(userId) }
    }
}
