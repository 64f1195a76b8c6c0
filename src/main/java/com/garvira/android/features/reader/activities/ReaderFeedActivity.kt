/*
 * Shows the book feed for one form. The form id comes from the launching intent. On each store
 * state the title is set from that form, and the form is fetched if it is absent. A new feed
 * fragment is swapped in when the form's book differs from the one shown.
 */
package com.garvira.android.features.reader.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import app.feed.FeedFragment
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.putFormId
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedType
import com.garvira.android.ui.base.StoreConnectedActivity

class ReaderFeedActivity: StoreConnectedActivity()
{
    private var formId: String? = null

    private var container: FrameLayout? = null
    private var feedFragment: FeedFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        formId = intent.getFormId()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        container = FrameLayout(this).also {
            // Reusing the saved id keeps the container's id matching the fragment the system
            // restores into it. A value of 0 is treated as unset, and a fresh id is generated.
            it.id = savedInstanceState?.getInt(KEY_CONTAINER_ID, 0)?.takeIf { id -> id != 0 }
                ?: View.generateViewId()
            setContentView(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        container?.let { outState.putInt(KEY_CONTAINER_ID, it.id) }
    }

    override fun newState(state: AppState) {
        super.newState(state)
        // Without a form id in the intent, nothing is shown.
        val formId = this.formId ?: return
        val form = state.forms.objects[formId]
        supportActionBar?.title = form?.title ?: ""
        if (form == null) {
            // This is dispatched on every state while the form is still missing.
            store.dispatch(FormsRequests.Fetch(formId))
        }
        val bookId = form?.book?.id
        // Comparing with the current fragment's feed id avoids replacing the fragment on each
        // state update for the same book.
        if (bookId != null && bookId != feedFragment?.feedType?.feedId) {
            container?.let { parent ->
                val fragment= FeedFragment.newInstance(FeedType.Book(bookId))
                supportFragmentManager.beginTransaction().replace(parent.id, fragment).commit()
                feedFragment = fragment
            }
        }
    }

    companion object {
        private const val KEY_CONTAINER_ID = "reader_feed_container_id"

        fun start(parent: Context, formId: String) {
            Intent(parent, ReaderFeedActivity::class.java).let {
                it.putFormId(formId)
                parent.startActivity(it)
            }
        }
    }
}
