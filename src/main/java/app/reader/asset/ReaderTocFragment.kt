/*
 * Shows a table of contents for one form and jumps the reader to the entry the user picks. The
 * form id and the starting position come from the fragment arguments and are handed to a lazily
 * built ReaderTocEpoxyController, which the Epoxy base fragment uses through
 * createEpoxyController. When the controller's first model build finishes, the list scrolls so
 * that the current entry comes into view. Picking an entry dispatches the new position to the
 * store and finishes the activity.
 */
package app.reader.asset

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.DiffResult
import com.airbnb.epoxy.OnModelBuildFinishedListener
import com.garvira.android.R
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getReaderPosition
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setReaderPosition
import com.garvira.android.features.reader.ReaderTocEpoxyController
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.models.ReaderPosition
import com.garvira.android.ui.base.EpoxyFragment

class ReaderTocFragment : EpoxyFragment(R.layout.reader_toc_fragment) {

    companion object ReaderTocFactory {
        fun newInstance(formId: String, currentPosition: ReaderPosition?): ReaderTocFragment {
            val fragment = ReaderTocFragment()

            val arguments = Bundle()
            arguments.setFormId(formId)
            arguments.setReaderPosition(currentPosition)
            fragment.arguments = arguments

            return fragment
        }
    }

    /**
     * Built on first use, which onCreate triggers, so the arguments must already hold the form id
     * by then.
     */
    private val tocController: ReaderTocEpoxyController by lazy {
        ReaderTocEpoxyController(
            this,
            formId,
            currentPosition,
            this::onPositionSelected
        )
    }

    /**
     * Null when no position was saved in the arguments.
     */
    private val currentPosition: ReaderPosition?
        get() = arguments?.let { arguments -> arguments.getReaderPosition() }

    private val formId: String
        get() = arguments?.let { arguments -> arguments.getFormId() }
            ?: throw IllegalStateException("Required value was null.")

    /**
     * The position is dispatched before the activity finishes, so the reader sees it after the
     * table of contents closes.
     */
    private fun onPositionSelected(position: ReaderPosition) {
        store.dispatch(ReaderActions.SetCurrentPosition(position))
        activity?.finish()
    }

    override fun getRecyclerView(): RecyclerView? =
        view?.findViewById(R.id.toc_list)

    /**
     * Returns the single lazy controller, so the listener added in onCreate is on the controller
     * the list uses.
     */
    override fun createEpoxyController(): ReaderTocEpoxyController = tocController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The listener removes itself on its first call, so only the first build scrolls and later
        // rebuilds leave the user's scroll position alone.
        tocController.addModelBuildListener(object : OnModelBuildFinishedListener {
            override fun onModelBuildFinished(result: DiffResult) {
                tocController.removeModelBuildListener(this)

                // No current entry means no scroll.
                val currentSectionItem = tocController.currentModel ?: return
                // Example: a current entry at adapter position 10 scrolls to 7, and one at
                // position 1 scrolls to 0 because of the clamp.
                val position = tocController.adapter.getModelPosition(currentSectionItem)
                // Keep a few entries above the current one visible
                getRecyclerView()?.scrollToPosition(maxOf(0, position - 3))
            }
        })
    }
}
