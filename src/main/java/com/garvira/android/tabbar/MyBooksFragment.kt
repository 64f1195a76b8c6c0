/*
 * Tab screen that shows the books for the auth user id in its container, swapping the content each
 * time the store's id changes.
 */
package com.garvira.android.tabbar

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.tabbar.MainFragment
import com.garvira.android.R
import com.garvira.android.features.books.fragments.UserBooksFragment
import com.garvira.android.flux.connect

class MyBooksFragment : MainFragment(R.layout.fragment_main_container) {
    private fun showUserBooks(userId: String?) {
        // A null id installs an empty Fragment, clearing any earlier books view.
        val fragment: Fragment = if (userId != null) {
            UserBooksFragment.newInstance(userId)
        } else {
            Fragment()
        }
        // commitAllowingStateLoss lets the swap go through even when a store update arrives after
        // state is saved.
        childFragmentManager.beginTransaction()
                .replace(R.id.main_container, fragment)
                .commitAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Connected in onCreate with the fragment itself as lifecycle owner.
        connect(
                store,
                this,
                UserIdSelector
        ) { userId, _ -> showUserBooks(userId) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
