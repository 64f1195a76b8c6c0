/*
 * Shows a bottom sheet that lists books so the user can filter reading activity by one form. The
 * inner controller pages form IDs from either a course's details or a user's ALL shelf. It marks
 * the cell whose ID equals readingActivityParams.formId as selected. A tap writes the chosen
 * formId back into the inherited readingActivityParams before dismissing; the header's all-books
 * radio writes null instead. The base class's onDismiss then reports the updated params.
 */
package com.garvira.android.features.readingactivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.BookCell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.SpacerModel
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.Shelf
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings

/**
 * The params passed in are the starting selection, and the controller's click handlers replace
 * them in place.
 */
class FilterBooksBottomSheetDialogFragment(readingActivityParams: ReadingActivityParams) : ReadingActivityBottomSheetDialogFragment(readingActivityParams) {
    companion object {
        fun newInstance(readingActivityParams: ReadingActivityParams): FilterBooksBottomSheetDialogFragment {
            return FilterBooksBottomSheetDialogFragment(readingActivityParams)
        }
    }

    /**
     * Only the current user's account type is read from the store; it picks the empty-state
     * subtitle for course sources.
     */
    data class Props(val accountType: AccountType?)

    /**
     * Inner so that click handlers can read and reassign the fragment's readingActivityParams and
     * call dismiss.
     */
    inner class EpoxyController(owner: LifecycleOwner) : BaseConnectedPagedEpoxyController<Props, String>(owner) {
        override fun buildDataSourceFactory(): DataSource.Factory<Int, String> {
            // A Form source throws IllegalStateException here, so this sheet must not be opened
            // for form-scoped reading activity.
            return when (val source = readingActivityParams.readingActivitySource) {
                is ReadingActivitySource.Course -> DataSources.instance.courseDetails(owner, source.courseId)
                is ReadingActivitySource.User -> DataSources.instance.userShelfBySlug(owner, source.userId, Shelf.Slug.ALL)
                is ReadingActivitySource.Form -> error("Book filtering shouldn't be enabled in this case.")
            }
        }

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            // Items are form IDs; a null item throws instead of building a cell.
            val formId = checkNotNull(item)
            val data = BookCell.CellData.Form(formId).apply {
                // Params are replaced before dismiss because onDismiss hands readingActivityParams
                // to the listener; reversing the two steps would report the old formId.
                clickHandler = { _, _ ->
                    readingActivityParams = readingActivityParams.copy(formId = formId)
                    dismiss()
                }
            }
            // The selected flag is true only for the cell whose formId equals the current filter.
            return BookCell.SelectableBookCellItem(owner, data, readingActivityParams.formId == formId)
        }

        override fun addFooterModels(diffs: Int) {
            super.addFooterModels(diffs)
            SpacerModel("Footer Spacer", heightDp = 16f).addTo(this)
        }

        override fun addHeaderModels(diffs: Int) {
            super.addHeaderModels(diffs)
            SpacerModel("Top Spacer", heightDp = 16f).addTo(this)
            // A positive diffs value shows the all-books radio row; otherwise the empty-state
            // placeholder is shown in its place.
            if (diffs > 0) {
                // The radio is checked whenever no formId is set, and a tap clears formId and then
                // dismisses, in the same order as a book tap.
                OsCellCheckbox.CheckboxItem(OsCellCheckbox.Data(
                    mode = OsCellCheckbox.Mode.RADIO,
                    text = getString(Strings.all_books),
                    isChecked = readingActivityParams.formId == null,
                    showSeparator = true
                ).apply {
                    onClickListener = {
                        readingActivityParams = readingActivityParams.copy(formId = null)
                        dismiss()
                    }
                }).addTo(this)
            } else {
                // For a course, a teacher or student account gets its own subtitle, and any other
                // or null account type gets 0. A user source always gets its own subtitle, and a
                // Form source gets 0.
                val privateRes = when (readingActivityParams.readingActivitySource) {
                    is ReadingActivitySource.Course -> when (props.accountType) {
                        AccountType.TEACHER -> Strings.filter_bottomsheet_empty_view_subtitle_teacher
                        AccountType.STUDENT -> Strings.filter_bottomsheet_empty_view_subtitle_student
                        else -> 0
                    }
                    is ReadingActivitySource.User -> Strings.filter_bottomsheet_empty_view_subtitle_user
                    is ReadingActivitySource.Form -> 0
                }
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(EmptyDataSourcePlaceholder.Data(
                    titleResId = Strings.filter_bottomsheet_empty_view_title,
                    subtitleResId = privateRes,
                    imageResId = Drawables.empty_books)).addTo(this)
            }
        }

        override fun mapStateToProps(state: AppState): Props {
            // With no current user, accountType is null, which leads to the 0 subtitle for course
            // sources.
            return Props(state.currentUser?.accountType)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(Layouts.filter_books_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment is the controller's lifecycle owner, and the list shows the controller's
        // adapter.
        val epoxyController = EpoxyController(this)
        view.findViewById<RecyclerView>(Ids.recycler_view).adapter = epoxyController.adapter
    }
}
