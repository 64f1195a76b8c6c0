/*
 * Bottom-sheet dialog for admin search, which currently has only a user mode. The mode comes from
 * the arguments built by newArguments. onViewCreated wires the search field to the controller's
 * query; each new query rebuilds the paged user search. Clicking a result opens a popup anchored
 * on that cell with a "Switch user" action, which dispatches SuActions.SwitchUser and dismisses
 * the sheet. The binding and the controller exist only between onCreateView and onDestroyView, and
 * both are cleared there.
 */
package com.garvira.android.features.admin

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.paging.DataSource
import app.binding.SearchListBinding
import app.core.AppComponent
import com.garvira.android.R.id as IdRes
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView as DefaultCell
import com.garvira.android.extensions.bindTextChanges
import com.garvira.android.extensions.forEachDescendant
import com.garvira.android.extensions.formatUsername
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.flux.actions.SuActions
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.UserSearchResult
import com.garvira.android.ui.BaseBottomSheetFragment
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.createListPopup
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior

class AdminSearchDialogFragment : BaseBottomSheetFragment(), AppComponent {
    enum class Mode {
        User
    }

    companion object ArgumentsFactory {
        /**
         * The "mode" key must match the one read by the mode getter below. A fragment shown
         * without these arguments throws the first time mode is read.
         */
        fun newArguments(mode: Mode) = bundleOf("mode" to mode)
    }

    private var binding: SearchListBinding? = null

    private val mode: Mode
        get() {
            return checkNotNull(arguments?.getSerializable("mode")) as Mode
        }

    abstract class BaseEpoxyController<Item : Any>(owner: LifecycleOwner) : BasePagedEpoxyController<Item>(owner) {
        /**
         * Setting the same value does nothing, so repeated text events do not reload. A new value
         * calls invalidate and then requests a model build; buildDataSourceFactory reads query, so
         * results follow the latest text.
         */
        var query: String = ""
            set(value) {
                if (field == value) return
                field = value
                invalidate()
                requestModelBuild()
            }
    }

    class UserEpoxyController(
        owner: LifecycleOwner,
        private val onItemClick: (SearchResultItem<UserSearchResult>, DefaultCell.CellData) -> Unit
    ) : BaseEpoxyController<SearchResultItem<UserSearchResult>>(owner) {
        override fun buildDataSourceFactory(): DataSource.Factory<Int, SearchResultItem<UserSearchResult>> {
            // The current query is captured when the factory is built, so a changed query needs a
            // new factory.
            return DataSources.userSearchPages(owner.lifecycleScope, query)
        }

        override fun buildItemModel(
            currentPosition: Int,
            item: SearchResultItem<UserSearchResult>?
        ): EpoxyModel<*> {
            // Null items, such as paging placeholders, throw here.
            checkNotNull(item)
            val cellData = DefaultCell.CellData(
                title = "@" + formatUsername(item.result.username),
                bottomDescription = "${item.result.email ?: "???"} — ${item.result.product ?: "???"}"
            )
            // The handler receives both the item and this CellData, so onUserItemClick can find
            // the matching on-screen view by its cell tag.
            cellData.onClick = { onItemClick(item, cellData) }
            val model = DefaultCell.CellItem(cellData)
            // The model id combines the item's string form with its position.
            model.id(item.toString(), currentPosition.toLong())
            return model
        }
    }

    /**
     * Null outside the view's lifetime; callers use ?. so that events arriving then are ignored.
     */
    private var epoxyController: BaseEpoxyController<*>? = null

    private fun createController(): BaseEpoxyController<*> = when (mode) {
        Mode.User -> UserEpoxyController(this) { item, cell -> onUserItemClick(item, cell) }
    }

    private fun onUserItemClick(item: SearchResultItem<UserSearchResult>, cell: DefaultCell.CellData) {
        val binding = binding ?: return
        // Anchor the popup on the clicked cell, falling back to the search field
        var anchor: View = binding.searchField
        // Walks every descendant of the list. The last view whose cell tag equals the clicked
        // CellData becomes the anchor; with no match, the search field stays the anchor.
        binding.resultsRecyclerView.forEachDescendant { child ->
            if (child.getTag(IdRes.cellTag) == cell) {
                anchor = child
            }
        }

        val switchAction = DefaultCell.CellData(title = "Switch user")
        switchAction.onClick = {
            store.dispatch(SuActions.SwitchUser(item.id))
            dismissAllowingStateLoss()
        }
        val actions = listOf(switchAction)

        createListPopup(anchor, actions).show()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Once shown, the sheet container is stretched to full height and opened fully expanded.
        // skipCollapsed makes dragging down hide the sheet rather than stop at a peek height.
        dialog.setOnShowListener {
            val view = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet) ?: return@setOnShowListener
            val lp = view.layoutParams
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams = lp
            val behavior = BottomSheetBehavior.from(view)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = SearchListBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        // Detaching the adapter before dropping the references keeps the RecyclerView from holding
        // the controller's adapter after the view is gone.
        binding?.resultsRecyclerView?.adapter = null
        binding = null
        epoxyController = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        val searchField = binding.searchField
        when (mode) {
            Mode.User -> {
                searchField.hint = "Find user"
                // Text changes are bound before the controller exists at the end of this method;
                // until then the ?. call drops them.
                searchField.bindTextChanges(viewLifecycleOwner.lifecycleScope) {
                    epoxyController?.query = it.toString()
                }
                // Waits until the view lifecycle is started, then post defers the focus request to
                // a later main-thread message, after the current work finishes.
                viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                    searchField.post {
                        searchField.requestFocusAndShowKeyboard()
                    }
                }
                binding.closeButton.setOnClickListener { dismiss() }
            }
        }

        // The controller is created after the listeners are set, and the first model build runs
        // with the empty default query.
        epoxyController = createController()
        binding.resultsRecyclerView.adapter = epoxyController?.adapter
        epoxyController?.requestModelBuild()
    }
}
