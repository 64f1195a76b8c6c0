/*
 * Shows a user's pinned forms as a horizontal list inside a profile row. One PinnedFormsAdapter is
 * created per model. onViewInflated gives the RecyclerView its horizontal layout manager and
 * uniform spacing, and bind attaches this model's adapter and hands it the pinned ids. A null
 * container is treated as an empty list.
 */
package app.profile

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.eltevia.PinnedBookAdapter as PinnedFormsAdapter
import com.garvira.android.R
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyModel

class ElteViaEpoxyModel(
    owner: LifecycleOwner,
    isCurrentUser: Boolean,
    private val pinnedForms: PrivacyContainer<List<String>>?,
) : BaseEpoxyModel(R.layout.model_pinned_books) {

    init {
        id("ElteViaEpoxyModel", "$pinnedForms")
    }

    /**
     * Starts empty; bind supplies the ids, so the adapter always reflects this model's
     * pinnedForms.
     */
    private val adapter = PinnedFormsAdapter(owner, emptyList(), isCurrentUser)

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<RecyclerView>(R.id.pinned_forms).adapter = adapter
        adapter.setBooks(pinnedForms?.value ?: emptyList())
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        view.findViewById<RecyclerView>(R.id.pinned_forms).apply {
            this.layoutManager = UnpredictiveLinearLayoutManager(
                view.context,
                LinearLayoutManager.HORIZONTAL,
                false,
            )
            // Spacing equals the padding_default dimension on every side of each item.
            addItemDecoration(
                GridSpacingDecoration().apply {
                    offsetProvider = GridSpacingDecoration.UniformSpacing(
                        view.context.resources.getDimension(R.dimen.padding_default).toDouble(),
                    )
                },
            )
        }
    }

    /**
     * Asks Epoxy to save and restore this model's view state, such as the list's scroll position,
     * across recycling.
     */
    override fun shouldSaveViewState(): Boolean {
        return true
    }
}
