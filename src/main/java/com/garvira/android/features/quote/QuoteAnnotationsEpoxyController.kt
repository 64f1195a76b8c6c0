/*
 * Builds the list of annotations on one quote as Epoxy models, with an empty-state header, one row
 * per annotation id and a footer that pages or clears the selection. mapStateToProps resolves the
 * quote id, falling back to a lookup by reference, and reads the annotation ids and total count
 * into Props. buildModels turns those Props plus the locally held selectedAnnotationId into
 * header, items and footer. Row callbacks hand reply and edit requests to the caller's lambda and
 * dispatch deletes to the store. The footer's buttons either clear the selection, which triggers a
 * rebuild through its setter, or dispatch a fetch for the next page.
 */
package com.garvira.android.features.quote

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.components.ActionLabel
import com.garvira.android.components.AnnotationView
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.SecondaryButtonCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.User
import com.garvira.android.models.UserReport
import com.garvira.android.ui.base.BaseConnectedEpoxyController

class QuoteAnnotationsEpoxyController(
    owner: LifecycleOwner,
    private val quoteId: String?,
    private val quoteRef: QuoteRef?,
    private val readingContext: ReadingContext?,
    private val sessionId: String?,
    private val userReport: UserReport?,
    private val replyButtonPressed: (annotationId: String, replyTo: String?) -> Unit) :
    BaseConnectedEpoxyController<QuoteAnnotationsEpoxyController.Props>(owner) {

    data class Props(
        val items: List<String>? = null,
        val totalItemCount: Int? = null,
        val currentUser: User? = null,
        val quoteId: String? = null)

    /**
     * Setting the same id again skips the rebuild; any change, including back to null, redraws the
     * list.
     */
    var selectedAnnotationId: String? = null
        set(value) {
            if (field == value) return
            field = value
            requestModelBuild()
        }

    override fun buildModels() {
        addHeaderModels()

        // Items and footer are only added once the id list is known; a null list yields just the
        // header.
        props.items?.let { list ->
            list.forEach { annotationId ->
                buildItemModel(annotationId)
            }
        }

        props.items?.let { items ->
            addFooterModels(items.size)
        }
    }

    fun addHeaderModels() {
        // The placeholder is shown while the count is unknown or zero
        if (props.totalItemCount == null || props.totalItemCount == 0) {
            // The subtitle differs only for students; teachers, other types and a missing user
            // share one subtitle.
            EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                data = EmptyDataSourcePlaceholder.Data(
                    titleResId = R.string.annotation_list_placeholder_zero_title,
                    subtitleResId = if (props.currentUser?.accountType == AccountType.STUDENT) {
                        R.string.annotation_list_placeholder_zero_student_subtitle
                    } else {
                        R.string.annotation_list_placeholder_zero_nonstudent_subtitle
                    },
                    imageResId = R.drawable.img_annotations_placeholder)
            ).addTo(this)
        }
    }

    fun buildItemModel(annotationId: String?) {
        // A null id throws IllegalArgumentException, so the ids in props must all be non-null.
        require(annotationId != null)

        // While one annotation is selected, the others collapse into spacers
        if (selectedAnnotationId != null && annotationId != selectedAnnotationId) {
            // The key includes the id so each collapsed row stays distinct for Epoxy.
            SpacerModel("ItemPlaceholder$annotationId", 1f)
                .addTo(this)
        } else {
            val data = AnnotationView.Data(
                annotationId = annotationId,
                sessionId = sessionId,
                userReport = userReport,
                mode = AnnotationView.DisplayMode.FULL)
            // A reply passes null as replyTo, while an edit passes the user given by the view, so
            // the caller can tell them apart.
            data.onReply = {
                replyButtonPressed.invoke(annotationId, null)
            }
            data.onEdit = { user ->
                replyButtonPressed.invoke(annotationId, user)
            }
            data.onDeleteConfirmed = {
                props.quoteId?.let {
                    store.dispatch(
                        AnnotationsRequests.DeleteAnnotation(it, readingContext, annotationId, data.sessionId)
                    )
                }
            }

            AnnotationView.AnnotationItemComponent(owner, data)
                .addTo(this)
        }
    }

    fun addFooterModels(currentSize: Int) {
        // A local copy makes totalItemCount stable, so after the null check it can be compared as
        // an Int.
        val props = this.props
        when {
            // While a row is selected, paging is hidden; clearing the selection via the setter
            // rebuilds with all rows.
            selectedAnnotationId != null -> {
                SecondaryButtonCell(
                    key = "See all annotations",
                    data = ActionLabel(
                        labelTextResId = R.string.quote_annotations_dialog_see_more,
                        onClick = {
                            selectedAnnotationId = null
                        }
                    )
                ).addTo(this)
            }
            // Paging is offered only without a quoteRef. For example, 20 ids loaded of 35 shows
            // See more; 35 of 35 shows nothing; an unknown count always shows it.
            quoteRef == null && (props.totalItemCount == null || currentSize < props.totalItemCount) -> {
                SpacerModel("LoadSpacer", 8f)
                    .addTo(this)

                SecondaryButtonCell(
                    key = "See more",
                    data = ActionLabel(
                        labelTextResId = R.string.quote_annotations_dialog_annotations_see_more,
                        onClick = {
                            loadNextPage()
                        }
                    )
                ).addTo(this)
            }
        }

        // Added in every case, after whichever button was chosen.
        SpacerModel("FooterSpacer", 16f).addTo(this)
    }

    private fun loadNextPage() {
        quoteId?.let {
            // The offset is the number of ids already loaded, so with 20 loaded the next request
            // asks for 20 more starting at 20. Nothing is fetched without a quoteId.
            store.dispatch(
                QuotesRequests.FetchAnnotationsForQuote(
                    quoteId = it,
                    readingContext = readingContext,
                    sessionId = sessionId,
                    offset = props.items?.size ?: 0,
                    limit = 20)
            )
        }
    }

    override fun mapStateToProps(state: AppState): Props {

        // Without a usable id, the quote is looked up by its reference
        val finalQuoteId = if (quoteId != null && !AuthorFormatter.isInvalidId(quoteId)) {
            quoteId
        } else {
            state.quotes.ns(readingContext).quotesByRef[quoteRef]
                ?.id
        }

        // The count and props.quoteId use the resolved id, while items are keyed by the given
        // quoteId whenever one was passed, even one that failed the check.
        return Props(
            totalItemCount = state.quotes.ns(readingContext).annotationCountsById[finalQuoteId],
            items = state.quotes.ns(readingContext).annotationsForQuote[quoteId ?: finalQuoteId],
            currentUser = state.currentUser,
            quoteId = finalQuoteId
        )
    }
}
