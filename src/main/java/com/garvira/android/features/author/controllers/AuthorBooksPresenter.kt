/*
 * Sets up the author-books list on a RecyclerView and drives its controller from the store. While
 * started, it maps app state to props holding the author's total form count and hands each new
 * props value to the controller. It also asks the store to fetch the author's forms on every
 * onStart.
 */
package com.garvira.android.features.author.controllers

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.LifecycleCallbacks
import app.core.AppComponent

class AuthorBooksPresenter(
    private val owner : LifecycleOwner,
    private val authorId : String,
    private val recyclerView: RecyclerView
) : LifecycleCallbacks, AppComponent {

    data class AuthorBooksProps(val totalItemCount: RelativeCount? = null) {
        override fun toString() = "Props(totalItemCount=$totalItemCount)"
    }

    private var subscription: StoreConnection? = null

    private val controller = AuthorBooksEpoxyController(owner, authorId)

    private fun computeProps(state : AppState) =
        AuthorBooksProps(totalItemCount = state.authors.authorForms[authorId]?.totalCount)

    init {
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        recyclerView.adapter = controller.adapter
        // Builds the header and footer models at once, before any store data arrives.
        controller.requestModelBuild()
    }

    override fun onStart() {
        super.onStart()
        subscription = store.connect(owner,
            ::computeProps,
            { props, _ -> controller.props = props })

        store.dispatch(AuthorActions.FetchForms(authorId))
    }

    override fun onPause() {
        // Ends the connection opened in onStart, and clearing the field makes a repeated onPause
        // do nothing.
        subscription?.terminate()
        subscription = null
        super.onPause()
    }
}
