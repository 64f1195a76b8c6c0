package com.garvira.android.features.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.extensions.formId
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.ui.base.StoreFragment
import com.garvira.android.R

/**
 * Fragment for displaying information about a form (and recommended forms).
 */
class BookAboutFragment : StoreFragment<Form?>() {
    /**
     * Throws when the fragment was not created through newInstance.
     */
    private val formId: String
        get() = arguments?.formId ?: throw IllegalStateException()

    /**
     * Kept so the callback can be handed to the controller again when the view is created.
     */
    private var viewAllReadersClickListener: (() -> Unit)? = null

    /**
     * Controller that backs the about page.
     */
    private val controller : BookAboutEpoxyController by lazy {
        // Created lazily because formId reads the arguments, which are only available after
        // construction.
        BookAboutEpoxyController(this, formId = formId)
    }

    /**
     * Setter for notifying calling fragments that "View All" has been clicked for recommended
     * readers.
     */
    fun setOnViewAllReadersClicked(onViewAllReadersClicked: (() -> Unit)?) {
        // Stored as well as passed on, because the listener may be set before the view exists and
        // onViewCreated hands it to the controller again.
        viewAllReadersClickListener = onViewAllReadersClicked
        controller.onViewAllReadersClicked = onViewAllReadersClicked
    }

    override fun mapStateToProps(state: AppState): Form? {
        return state.forms.objects[formId]
    }

    /**
     * Author data is fetched only when the primary author id first appears or changes, so repeated
     * renders of the same form do not dispatch again.
     */
    override fun render(props: Form?, prev: Form?) {
        val primaryAuthorId = props?.authors?.firstOrNull()?.id

        // The first author is taken as the primary one; forms with no authors trigger no fetch.
        if ((primaryAuthorId != null) && (primaryAuthorId != prev?.authors?.firstOrNull()?.id)) {
            store.dispatch(AuthorActions.Fetch(primaryAuthorId))
            store.dispatch(AuthorActions.FetchForms(primaryAuthorId))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_book_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        controller.context = view.context
        controller.onViewAllReadersClicked = viewAllReadersClickListener
    }

    /**
     * This function will fetch the most recent readers of the given form as well as fetch the
     * recommended books for that form.
     */
    override fun onStart() {
        // Readers and recommendations are requested on every start, so returning to the screen
        // refreshes them.
        super.onStart()

        store.dispatch(FormsRequests.FetchReaders(formId = formId))
        store.dispatch(FormsRequests.FetchRecommendations(formId = formId))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        controller.onSaveInstanceState(outState)
    }

    /**
     * The adapter is attached after the controller restores its state, so the list is built from
     * the restored state.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        controller.onRestoreInstanceState(savedInstanceState)
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = controller.adapter
    }

    companion object Factory {
        /**
         * Constructs a new instance of BookAboutFragment with the required arguments bundled inside
         * of it.
         */
        fun newInstance(formId: String) = BookAboutFragment().apply {
            arguments = Bundle().apply {
                this.formId = formId
            }
        }
    }
}
