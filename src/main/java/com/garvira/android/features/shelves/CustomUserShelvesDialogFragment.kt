/*
 * Shows a bottom sheet that lists one user's custom shelves as a paged list and lets the caller
 * pick one. The chosen shelf id goes back through the callback given to newInstance, and the sheet
 * then dismisses itself. The arguments carry the user id, an optional title given as a string
 * resource or as text, and an optional form id. The inner controller turns app state into Props
 * and rebuilds the header, the paged shelf rows and the footer from those Props. When a form id is
 * given, shelves that already hold that form are shown checked and disabled.
 */
package com.garvira.android.features.shelves

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import app.core.AppComponent
import com.garvira.android.R.color as ColorIds
import com.garvira.android.R.drawable as DrawableIds
import com.garvira.android.R.layout as LayoutIds
import com.garvira.android.R.string as StringIds
import com.garvira.android.R.id as ViewIds
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView.CellData
import com.garvira.android.components.CellView.CellItem
import com.garvira.android.components.KeyedItemComponent
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.ShelfCell
import com.garvira.android.components.ShelfCell.Data as ShelfCellData
import com.garvira.android.components.ShelfCell.ShelfCellView
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextViewData
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setUserId
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.models.RelativeCount
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CustomUserShelvesDialogFragment : BottomSheetDialogFragment(), AppComponent {
    /**
     * Set only by newInstance and kept on the instance rather than in the arguments bundle, so an
     * instance made any other way has no callback.
     */
    private var onShelfSelected: ((String) -> Unit)? = null
    
    /**
     * Reading this throws IllegalStateException if there are no arguments or they hold no user id.
     */
    private val userId: String
        get() = checkNotNull(arguments?.getUserId())

    /**
     * A non-zero resource id takes priority over the text title. newInstance stores 0 when no
     * resource is given, so the text is used instead, and null text means no title row.
     */
    private val title: CharSequence?
        get() = arguments?.run {
            getInt(STATE_TITLE_RES_ID).takeIf { it != 0 }?.let { getString(it) }
                ?: getCharSequence(STATE_TITLE)
        }

    private val formId: String?
        get() = arguments?.getFormId()

    /**
     * The listener expands the sheet once the dialog is shown, because that is when the
     * design_bottom_sheet container can be looked up.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
            .also { dialog -> dialog.setOnShowListener { di -> expandBottomSheet(dialog, di) } }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.customUserShelvesDialog, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so returning to the fragment fetches the user's shelves again,
        // and the connected controller rebuilds from the new state.
        store.dispatch(ShelvesRequests.FetchShelvesForUser(userId = userId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.apply{
            setBackgroundColor(ResourcesCompat.getColor(resources, ColorIds.background, null))

            // The controller takes the argument values once, when the view is created, and both
            // callbacks are wired before its adapter is attached.
            val controller = EpoxyController(this@CustomUserShelvesDialogFragment, userId, title, formId)
            // The selected id goes to the caller first and then the sheet closes.
            // dismissAllowingStateLoss lets this run even after instance state has been saved.
            controller.onShelfClicked = { shelfId ->
                onShelfSelected?.invoke(shelfId)
                dismissAllowingStateLoss()
            }

            // The create dialog is shown on the parent fragment manager while this sheet stays
            // open.
            controller.onCreateShelfClicked = {
                CreateShelfDialogFragment.newInstance()
                    .show(parentFragmentManager, null)
            }

            findViewById<RecyclerView>(ViewIds.recyclerView)
                .adapter = controller.adapter

            // The first build adds the header and footer models before any paged shelf ids arrive.
            controller.requestModelBuild()
        }
    }

    /**
     * Each paged item is a shelf id (String). The owner is passed to the base controller and
     * reused for the cell views and the data source.
     */
    private class EpoxyController(
        owner: LifecycleOwner,
        private val userId: String,
        private val title: CharSequence?,
        private val formId: String?
    ) : BaseConnectedPagedEpoxyController<EpoxyController.Props, String>(owner) {
        var onShelfClicked: ((String) -> Unit)? = null
        var onCreateShelfClicked: (() -> Unit)? = null

        override fun configurePagedList(config: PagedList.Config.Builder) {
            super.configurePagedList(config)
            // Shelf ids load 50 per page, on top of whatever the base configuration sets.
            config.setPageSize(50)
        }

        override fun mapStateToProps(state: AppState) = Props.create(state, userId, formId)

        /**
         * A null item throws IllegalArgumentException. isChecked is null with no form id and true
         * when the shelf holds the form. A row is enabled unless isChecked is true, so with a form
         * only the shelves lacking it can be clicked, and the click casts back the ShelfId source
         * it was built with.
         */
        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            val shelfId = requireNotNull(item)
            val isChecked = props.checkedShelfIds?.contains(shelfId)
            return ShelfCellView(
                owner,
                ShelfCellData(
                    source = ShelfCell.Source.ShelfId(shelfId),
                    showOwner = false,
                    isEnabled = isChecked != true,
                    isChecked = isChecked
                )
            )
                .apply { this.onClick = { source, _, _ -> onShelfClicked?.invoke((source as ShelfCell.Source.ShelfId).shelfId) } }
        }

        /**
         * Models are added in this order: top spacer, optional title with its spacer, then the
         * create-shelf row.
         */
        override fun addHeaderModels(count: Int) {
            super.addHeaderModels(count)

            SpacerModel(key = "HeaderSpacer", heightDp = 16f).addTo(this)

            // Inside run, this refers to the title text, so the models are added to the controller
            // explicitly.
            title?.run {
                KeyedItemComponent(
                    "Title",
                    TextViewData(
                        text = this,
                        textColorId = ColorIds.titleText
                    )
                ).addTo(this@EpoxyController)

                SpacerModel(key = "TitleSpacer", heightDp = 12f).addTo(this@EpoxyController)
            }

            // This is true only when the listed user is the signed-in user, as set in
            // Props.create.
            if (props.canCreateShelf) {
                CellItem(
                    CellData(
                        startIconResId = DrawableIds.createShelfIcon,
                        iconTintResId = ColorIds.actionTint,
                        titleResId = StringIds.createShelfTitle,
                        titleTextColorId = ColorIds.actionTint,
                    ).apply {
                        onClick = { onCreateShelfClicked?.invoke() }
                    }

                ).addTo(this)
            }
        }

        override fun buildDataSourceFactory(): DataSource.Factory<Int, String> {
            return DataSources.userReviews(owner, userId)
        }

        /**
         * The loading row shows unless a total count is known and hasMoreThan(count) returns
         * false. Before the first fetch the count is null, so the row shows.
         */
        override fun addFooterModels(count: Int) {
            val showLoadingIndicator = props.totalShelfCount?.hasMoreThan(count) != false

            if (showLoadingIndicator) {
                SpacerModel(key = "LoadingIndicatorSpacer", heightDp = 8f).addTo(this)

                LoadingCell("LoadingIndicator").addTo(this)
            }

            SpacerModel(key = "FooterSpacer", heightDp = 16f).addTo(this)

            super.addFooterModels(count)
        }

        private data class Props(
            val canCreateShelf: Boolean,
            val totalShelfCount: RelativeCount?,
            val checkedShelfIds: List<String>?
        ) {
            companion object {
                fun create(state: AppState, userId: String, formId: String?): Props {
                    // Comparing with state.auth.id limits shelf creation to the user's own list.
                    val canCreateShelf = userId == state.auth.id
                    val shelfIds = state.shelves.customUserShelves[userId]
                    // This is null until the user's shelves are present in state.
                    val totalShelfCount = shelfIds?.totalCount

                    // Shelves of the user that already contain the form
                    val checkedShelfIds =
                        if (formId == null) null
                        else state.shelves.customUserShelves[userId]?.items
                            ?.filter { shelfId ->
                                state.shelves.formIdsInShelf[shelfId]
                                    ?.items?.contains(formId) == true
                            }

                    // With a form id but no shelves in state for the user, checkedShelfIds is null
                    // and every row stays enabled. A shelf whose form list is not loaded counts as
                    // unchecked.
                    return Props(canCreateShelf, totalShelfCount, checkedShelfIds)
                }
            }
        }
    }

    companion object {
        /**
         * Argument keys for the two ways of giving a title, which the title getter reads back.
         */
        private const val STATE_TITLE = "title"
        private const val STATE_TITLE_RES_ID = "title_res_id"

        /**
         * Pass either titleResId or title. If both are given, a non-zero titleResId wins when the
         * title is read.
         */
        fun newInstance(
            userId: String,
            @StringRes titleResId: Int = 0,
            title: CharSequence? = null,
            formId: String? = null,
            onShelfSelected: (String) -> Unit
        ): CustomUserShelvesDialogFragment {
            return CustomUserShelvesDialogFragment()
                .apply {
                    arguments = Bundle().apply {
                        setUserId(userId)
                        putInt(STATE_TITLE_RES_ID, titleResId)
                        putCharSequence(STATE_TITLE, title)
                        setFormId(formId)
                    }
                    this@apply.onShelfSelected = onShelfSelected
                }
        }

        /**
         * Opens the sheet fully. With skipCollapsed set, dragging it down hides it instead of
         * stopping at peek height. If the container is not found, the method returns without
         * changing anything.
         */
        private fun expandBottomSheet(dialog: Dialog, di: DialogInterface) {
            val bottomSheet = dialog.findViewById<FrameLayout?>(com.google.android.material.R.id.design_bottom_sheet)
                ?: return // No bottom-sheet.
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
            behavior.isHideable = true
        }
    }
}
