/*
 * Builds the list of downloaded books from app state and, in edit mode, tracks which of them the
 * user has selected. Props.fromState chooses which forms appear and computes their sizes.
 * buildModels then emits either an empty placeholder or one cell per form. Mode changes and
 * selection toggles trigger a rebuild. Any change to the selection fires onSelectedFormIdsChange,
 * which lets the host update its toolbar.
 */
package com.garvira.android.features.books.fragments

import android.text.format.Formatter
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.components.BookCell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.ui.base.BaseConnectedEpoxyController

class DownloadedBooksEpoxyController(
    owner: LifecycleOwner
) : BaseConnectedEpoxyController<DownloadedBooksEpoxyController.Props>(owner) {

    /**
     * Called only when the selection set actually changes, including when a rebuild prunes it.
     */
    var onSelectedFormIdsChange: (() -> Unit)? = null

    var mode: DisplayMode = DisplayMode.LIST
        set(value) {
            // Switching modes always starts with an empty selection, so selections made in edit
            // mode never carry over into list mode.
            if (field != value) {
                field = value
                selectedFormIds = emptySet()
                requestModelBuild()
            }
        }

    var selectedFormIds: Set<String> = emptySet()
        /**
         * The selection is always replaced with a new set rather than mutated, so the inequality
         * check reliably detects changes.
         */
        private set(value) {
            if (field != value) {
                field = value
                onSelectedFormIdsChange?.invoke()
            }
        }

    /**
     * Toggles membership, so tapping a selected cell deselects it. The rebuild redraws the checked
     * state.
     */
    private fun onSelectableClick(formId: String) {
        selectedFormIds = if (selectedFormIds.contains(formId)) {
            selectedFormIds - formId
        } else {
            selectedFormIds + formId
        }
        requestModelBuild()
    }

    override fun buildModels() {
        val data = props

        if (data.forms.isEmpty()) {
            EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                EmptyDataSourcePlaceholder.Data(
                    subtitleResId = R.string.downloaded_books_empty
                )
            ).addTo(this)
        } else {
            // Drop selections whose forms are no longer listed
            selectedFormIds = selectedFormIds intersect data.forms.map(Form::id)
            data.forms.forEach { form ->
                val assetSize = data.formSizes[form.id] ?: 0L
                // Only a size of at least one byte gets a description. A missing or zero size
                // leaves it blank.
                val cellData = BookCell.CellData.Form(
                    formId = form.id,
                    descriptionText = if (assetSize >= 1L) getAppContext().getString(
                        R.string.downloaded_book_size,
                        Formatter.formatShortFileSize(getAppContext(), assetSize)
                    ) else "",
                    showDownloadIndicator = true
                )
                val model = when (mode) {
                    DisplayMode.LIST -> BookCell.BookCellItem(
                        owner = owner,
                        data = cellData
                    )
                    DisplayMode.EDIT -> {
                        // Only edit-mode cells get a click handler, which routes taps into the
                        // selection toggle.
                        cellData.clickHandler = { _, formId -> onSelectableClick(formId) }
                        BookCell.SelectableBookCellItem(
                            owner = owner,
                            data = cellData,
                            isSelected = selectedFormIds.contains(form.id)
                        )
                    }
                }
                model.addTo(this)
            }
        }
    }

    override fun mapStateToProps(state: AppState) = Props.fromState(state)

    data class Props(
        val forms: List<Form>,
        val formSizes: Map<String, Long>
    ) {
        companion object {
            fun fromState(state: AppState): Props {
                // When online, every form with a download state is listed, whether or not it is
                // complete.
                val onlineOnlyForms = state.ui.isOffline
                // While offline, only fully downloaded forms are listed
                val formIds = state.forms.downloadStates.keys
                    .filter {
                        // `== true` treats a null answer as not downloaded, so such forms are
                        // hidden while offline.
                        !onlineOnlyForms || state.isFormFullyDownloaded(it) == true
                    }
                // Ids that have no form object are dropped here, but they are still kept in
                // formSizes.
                val filteredForms = formIds
                    .mapNotNull { state.forms.objects[it] }
                    .sortedWith(TitleComparator())
                val formSizes = formIds
                    .associateWith {
                        // A form's size is the sum of all its asset sizes, so assets of 100 and
                        // 200 bytes give 300. A form with no download state or no asset map gets
                        // 0.
                        state.forms.downloadStates[it]?.assetSizesInBytes?.values?.sum() ?: 0L
                    }
                return Props(
                    forms = filteredForms,
                    formSizes = formSizes
                )
            }

            /**
             * Sorts forms alphabetically by title for display.
             */
            private class TitleComparator : Comparator<Form> {
                override fun compare(o1: Form, o2: Form) =
                    compareValues(o1.title, o2.title)
            }
        }
    }
}
