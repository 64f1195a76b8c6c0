/*
 * Shows the explore screen's empty state. When the view is created it picks a title and subtitle
 * by the current user's account type, adds a fixed book image, and binds them with one action
 * button into the layout's placeholder view.
 */
package com.garvira.android.features.explore.fragments

import android.os.Bundle
import android.view.View
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.extensions.openDownloadedBooks
import com.garvira.android.models.AccountType
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.R

class EmptyExploreFragment : BaseFragment(R.layout.fragment_empty_explore_content) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val placeholder = view.findViewById<EmptyDataSourcePlaceholder>(R.id.empty_placeholder)
        // Only STUDENT gets the graduate title. Any other account type, or no current user at all
        // (a null safe call), falls to the instructor strings. The subtitle below follows the same
        // rule.
        val titleResId = when (store.state.currentUser?.accountType) {
            AccountType.STUDENT -> R.string.explore_empty_graduate_title
            else -> R.string.explore_empty_instructor_title
        }
        val subtitleResId = when (store.state.currentUser?.accountType) {
            AccountType.STUDENT -> R.string.explore_empty_subtitle_item_student
            else -> R.string.explore_empty_subtitle_item_instructor
        }
        val imageResId = R.drawable.placeholder_book_side_view

        // The button's listener calls openDownloadedBooks on the value it is passed. Its text
        // comes from a fixed string resource.
        val buttonData = EmptyDataSourcePlaceholder.ButtonData(textResId = R.string.explore_empty_action_button).apply {
            listener = { it.openDownloadedBooks() }
        }
        placeholder.bind(EmptyDataSourcePlaceholder.Data(
                titleResId = titleResId,
                subtitleResId = subtitleResId,
                imageResId = imageResId,
                button1 = buttonData
        ))

    }
}
