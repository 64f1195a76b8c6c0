/*
 * Builds the paged bookmark list for one form, with an optional form filter header and an
 * empty-state placeholder. The form comes from the fixed formId when one is given, and otherwise
 * from selectedFormId, which the store state drives. mapStateToProps resolves a form and falls
 * back to the first bookmarked form. onPropsChanged copies that form's id into selectedFormId,
 * whose setter dispatches a fetch for the form and invalidates. The header filter cell writes user
 * picks back into the same property, so both paths go through the setter.
 */
package com.garvira.android.features.bookmarks

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import com.garvira.android.R
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.BookFilterCell
import com.garvira.android.components.BookmarkCell
import com.garvira.android.components.BookmarkData
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.UserFormData
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Bookmark
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources

class BookmarksEpoxyController(
        owner: LifecycleOwner,
        val formId: String?,
        val userId: String?,
        val readingContext: ReadingContext?,
        val fragmentManager: FragmentManager
) : BaseConnectedPagedEpoxyController<BookmarksEpoxyController.Props, Bookmark>(owner) {

    /**
     * The setter is private, so only props and the filter callback change this value. A non-null
     * value dispatches a fetch with readingContext. Every assignment, null included, invalidates
     * the controller.
     */
    var selectedFormId: String? = null
        private set(value) {
            field = value

            if (value != null) {
                store.dispatch(BookmarksRequests.FetchFromForm(value, readingContext))
            }

            invalidate()
        }

    override fun addHeaderModels(state: Int) {
        super.addHeaderModels(state)

        val form = props.selectedForm

        // The filter cell is added only when no formId is fixed, a userId is given and a form has
        // resolved.
        if (formId == null && userId != null && form != null) {
            BookFilterCell(
                    UserFormData(
                            forUserId = userId,
                            form = form
                    ).apply {
                        callback = { this@BookmarksEpoxyController.selectedFormId = it }
                    },
                    fragmentManager)
                    .addTo(this)
        }

        // For state 0, a 64dp spacer and the empty placeholder are added below any filter cell.
        if (state == 0) {
            SpacerModel(
                    key = "EmptySpace",
                    heightDp = 64f
            ).addTo(this)

            val imageRes = R.drawable.emptyBookmarks
            // The hint tells apart "no bookmarks in this form" from "no bookmarks at all",
            // depending on whether a form resolved.
            val hintRes = if (form != null) {
                R.string.noBookmarksInForm
            } else {
                R.string.noBookmarks
            }

            EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                    EmptyDataSourcePlaceholder.Data(
                            subtitleResId = hintRes,
                            imageResId = imageRes
                    )
            )
                    .addTo(this)
        }
    }

    override fun buildDataSourceFactory(): DataSource.Factory<Int, Bookmark> {
        // The fixed formId wins. For example, formId null with selectedFormId "f2" loads the
        // bookmarks of "f2".
        return DataSources.formBookmarks(owner, formId = formId ?: selectedFormId, readingContext = readingContext)
    }

    override fun buildItemModel(currentPosition: Int, item: Bookmark?): EpoxyModel<*> {
        // requireNotNull throws IllegalArgumentException for null paged placeholders.
        requireNotNull(item)
        return BookmarkCell(owner, BookmarkData(
                item,
                readingContext = readingContext,
                displayAsCard = userId != null))
    }

    /**
     * forms is not read in this class, but as a data-class property it still takes part in equals,
     * so a changed list of bookmarked form ids makes unequal Props.
     */
    data class Props(private val forms: List<String>?, val selectedForm: com.garvira.android.models.Form?)

    override fun mapStateToProps(state: AppState): Props {
        // Ids of the forms the user has bookmarks in
        val bookmarkedForms = state.bookmarks.bookmarkedForms.items?.map { it.formId }

        /**
         * The current selection is looked up first, and the first bookmarked form id is used when
         * that lookup fails.
         */
        val firstForm = state.forms.objects[selectedFormId] ?: state.forms.objects[bookmarkedForms?.firstOrNull()]
        /**
         * Trace: if selectedFormId is "f9" but no form "f9" is loaded and the first bookmarked
         * form is "f1", then firstForm is f1, the ids differ, and f1 becomes selectedForm.
         */
        val selectedForm = if ((selectedFormId == null && firstForm != null) || selectedFormId != firstForm?.id) {
            state.forms.objects[firstForm?.id]
        } else {
            state.forms.objects[selectedFormId]
        }

        return Props(
                forms = bookmarkedForms,
                selectedForm = selectedForm
        )
    }

    override fun onPropsChanged(props: Props, prevProps: Props?) {
        super.onPropsChanged(props, prevProps)
        // The guard skips assignment when the ids already match, so the setter does not
        // re-dispatch a fetch or invalidate again for the same form.
        if (props.selectedForm?.id != selectedFormId) {
            selectedFormId = props.selectedForm?.id
        }
    }
}
