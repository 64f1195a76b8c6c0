/*
 * Builds the paged list of forms on a shelf, shown either as a grid of cells or as full-width rows
 * with separators. A factory chosen by the ShelfSource supplies the paged data, and each item is a
 * form id that becomes one model. Header and footer models are added around those items. Props
 * hold only whether the shelf has items, computed from the store by the same ShelfSource. That
 * three-way value chooses between a loading cell, nothing, or an empty-shelf placeholder. Changing
 * mode forces a rebuild so the existing items are drawn in the new layout.
 */
package com.garvira.android.features.shelves

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.FormCell
import com.garvira.android.components.FormListCell
import com.garvira.android.components.FormCell2
import com.garvira.android.components.FormRow
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Form
import com.garvira.android.models.Shelf
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory
import app.core.RichTextHelper
import com.garvira.android.R.color as Colors
import com.garvira.android.R.dimen as Dimens
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings
import app.markup.getMarkupText as getStyledText

class ShelfFormsEpoxyController(owner: LifecycleOwner,
                                private val context: Context?,
                                private val source: ShelfSource,
                                private val canModify: Boolean,
                                private val itemWidth: Int,
                                private val itemHeight: Int,
                                private val isCurrentUser: Boolean,
                                private val accountType: AccountType?,
                                private val onRemoveFormClick: ((form: Form) -> Unit)?)
    : BaseConnectedPagedEpoxyController<ShelfFormsEpoxyController.Props, String>(owner) {

    /**
     * Setting the same value does nothing. Any change forces a full model rebuild, because item
     * models are built from the current mode.
     */
    var mode: DisplayMode = DisplayMode.Grid
        set(value) {
            if (field != value) {
                field = value
                requestForcedModelBuild()
            }
        }

    /**
     * Grid builds one sized cell per form. List wraps a row, stretched to the full span count,
     * together with a 1dp separator in one group.
     */
    private fun buildItemModel(mode: DisplayMode, formId: String): EpoxyModel<*> {
        return when (mode) {
            DisplayMode.Grid -> FormCell2.FormCellComponent(owner, FormCell2.Data(formId, itemWidth, itemHeight, true))
            DisplayMode.List -> EpoxyModelGroup(Layouts.formRowGroup,
                    FormListCell(owner, FormRow(formId, onRemoveFormClick)).apply {
                        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
                    },
                    SpacerModel("Separator", heightDp = 1f, backgroundResId = Colors.separator))
        }
    }

    override fun addFooterModels(currentPosition: Int) {
        // A full-width spacer placed ahead of whatever footer models the base class adds.
        SpacerModel("FooterSeparator",
                heightPx = getAppContext().resources.getDimensionPixelSize(Dimens.footerSpacing)).apply {
            spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
        }.addTo(this)

        super.addFooterModels(currentPosition)
    }

    override fun addHeaderModels(currentPosition: Int) {
        super.addHeaderModels(currentPosition)

        // Loading indicator while the count is unknown, placeholder when the shelf is empty
        val model = when (props.hasItems) {
            null -> LoadingCell("LoadingIndicator").apply {
                spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
            }
            // A shelf with items gets no header model at all, because the early return skips
            // addTo.
            true -> return
            false -> {
                // Only the uploaded slug of a Slug source gets this placeholder. A ShelfId source
                // never matches, because the safe cast yields null.
                if ((source as? ShelfSource.Slug)?.slug == Shelf.Slug.UPLOADED) {
                    EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                            EmptyDataSourcePlaceholder.Data(
                                    titleResId = Strings.emptyUploadedTitle,
                                    subtitle = context?.let {
                                        // The styled subtitle is built only when a context is
                                        // present; otherwise the subtitle stays null.
                                        it.getStyledText(Strings.emptyUploadedDescription, RichTextHelper(it))
                                    },
                                    imageResId = Drawables.emptyUploadedImage)).apply {
                        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
                    }
                } else {
                    // Checked top-down, so a student owner matches the first branch. A current
                    // user who can modify, with a null or any non-student account type, gets the
                    // owner title.
                    val title = when {
                        isCurrentUser && canModify && accountType == AccountType.STUDENT -> Strings.emptyShelfTitleStudent
                        isCurrentUser && canModify -> Strings.emptyShelfTitleOwner
                        else -> Strings.emptyShelfTitle
                    }
                    // Unlike the title, this has a read-only case. For example, isCurrentUser true
                    // with canModify false yields emptyShelfTitle paired with
                    // emptyShelfDescriptionReadOnly.
                    val description = when {
                        isCurrentUser && canModify && accountType == AccountType.STUDENT -> Strings.emptyShelfDescriptionStudent
                        isCurrentUser && canModify -> Strings.emptyShelfDescriptionOwner
                        isCurrentUser -> Strings.emptyShelfDescriptionReadOnly
                        else -> Strings.emptyShelfDescription
                    }

                    EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                            EmptyDataSourcePlaceholder.Data(
                                    titleResId = title,
                                    subtitleResId = description,
                                    imageResId = Drawables.emptyShelfImage)).apply {
                        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
                    }
                }
            }
        }
        model.addTo(this)
    }

    override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
        // Exhaustive over the sealed source, so a new subclass needs a branch here.
        val factory = when (source) {
            is ShelfSource.ShelfId -> DataSources.shelfItems(owner, source.shelfId)
            is ShelfSource.Slug -> DataSources.userShelfBySlug(owner, source.userId, source.slug)
        }
        return factory
    }

    override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
        // A null item throws IllegalArgumentException instead of building a placeholder model.
        require(item != null)
        return buildItemModel(mode, item).apply {
            // The id depends only on the form id, not on mode, so a form keeps the same model id
            // across grid and list rebuilds.
            id("Book", item)
        }
    }

    override fun buildPositionAnchorModel(): EpoxyModel<*>? {
        val model = super.buildPositionAnchorModel()
        // Whatever anchor the base class returns, if any, is made to span the full row.
        return model?.spanSizeOverride { totalSpanCount, _, _ ->
            totalSpanCount
        }
    }

    override fun mapStateToProps(state: AppState): Props {
        return Props.create(state, source)
    }

    sealed class ShelfSource {
        /**
         * Null means the count is not known yet, which the header shows as a loading cell.
         */
        abstract fun hasItems(state: AppState): Boolean?

        data class ShelfId(val shelfId: String) : ShelfSource() {
            override fun hasItems(state: AppState): Boolean? {
                val items = state.shelves.formIdsInShelf[shelfId]
                        ?.totalCount
                        ?.value
                // For example, a total of 0 gives false, 3 gives true, and a missing entry or
                // value gives null.
                return items?.let { it >= 1 }
            }
        }

        data class Slug(val userId: String, val slug: Shelf.Slug) : ShelfSource() {
            override fun hasItems(state: AppState): Boolean? {
                val items = state.shelves.slugUserShelves[userId]
                        ?.get(slug)
                        ?.totalCount
                        ?.hasAny
                // Passes hasAny straight through. It is null when the user, slug or count is not
                // loaded.
                return items
            }
        }
    }

    enum class DisplayMode { Grid, List }

    /**
     * Only this flag is derived from state; the items themselves come from the paged data source.
     */
    data class Props(val hasItems: Boolean?) {
        companion object {
            fun create(state: AppState, source: ShelfSource): Props {
                return Props(source.hasItems(state))
            }
        }
    }
}
