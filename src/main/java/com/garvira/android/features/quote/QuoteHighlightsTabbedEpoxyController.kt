/*
 * Builds the highlights section of a quote screen from the connected app state. mapStateToProps
 * turns the state into QuoteHighlightsProps by finding the quote's highlights through the quote
 * id, or through the quote looked up by quoteRef when no id is given. buildModels then shows one
 * of several layouts: a loading indicator, an empty placeholder under the highlight selector, or
 * colour tabs that list the users for the chosen colour. Tapping a tab stores the colour in
 * selectedColor and requests a rebuild, which is the only state the controller keeps besides its
 * props.
 */
package com.garvira.android.features.quote

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.HighlightFormState
import com.garvira.android.components.HighlightsSelectorCell
import com.garvira.android.components.ItemListState
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TabCell
import com.garvira.android.components.TabItem
import com.garvira.android.components.UserCell
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Highlight
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.User
import com.garvira.android.models.UserHighlight
import com.garvira.android.models.feedHighlightBackgroundColorId
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.R

class QuoteHighlightsTabbedEpoxyController(
        owner: LifecycleOwner,
        val quoteId: String?,
        val quoteRef: QuoteRef?,
        val formId: String?,
        val readingContext: ReadingContext,
        private val sessionId: String?
) : BaseConnectedEpoxyController<QuoteHighlightsTabbedEpoxyController.QuoteHighlightsProps>(owner) {

    /**
     * totalItemCount is null when the state has no highlight list for the quote yet, and
     * buildModels treats that as still loading.
     */
    data class QuoteHighlightsProps(
        val highlights: List<UserHighlight>,
        val totalItemCount: Int?,
        val currentUser: User?,
        val isArchived: Boolean,
        val isUserConnected: Boolean
    ) {

        override fun toString(): String =
            "Props(highlights=$highlights, totalItemCount=$totalItemCount, currentUser=$currentUser, " +
                "isArchived=$isArchived, isUserConnected=$isUserConnected)"

        companion object QuoteHighlightsPropsFactory {
            /**
             * The quoteRef lookup only matters when quoteId is null: normalizedQuoteId prefers the
             * explicit id and falls back to the id of the quote found by reference. The count is
             * the size of the same highlight list, so a missing list gives highlights = empty and
             * totalItemCount = null, while an empty list gives 0.
             */
            fun createFromState(
                state: AppState,
                quoteId: String?,
                quoteRef: QuoteRef?,
                readingContext: ReadingContext
            ): QuoteHighlightsProps {
                val quote =
                    state.quotes.ns(readingContext).quotesByRef[quoteRef]
                val normalizedQuoteId = quoteId ?: quote?.id
                val highlights =
                    state.quotes.ns(readingContext).highlightsForQuote[normalizedQuoteId]
                val totalCount =
                    state.quotes.ns(readingContext).highlightsForQuote[normalizedQuoteId]?.size
                // The course is looked up by the reading context's courseId, and an unknown course
                // counts as not archived.
                val course = state.courses.courses[readingContext.courseId]
                return QuoteHighlightsProps(
                        highlights = highlights ?: emptyList(),
                        totalItemCount = totalCount ?: null,
                        currentUser = state.currentUser,
                        isArchived = course?.archived ?: false,
                        isUserConnected = state.auth.id != null
                )
            }
        }
    }

    /**
     * Starts as null, so no user rows are listed until a tab has been chosen.
     */
    private var selectedColor: Highlight.Color? = null

    /**
     * Wraps the selector between two 8f spacers; currentColor is the colour of the first highlight
     * whose userId equals the current user's id.
     */
    private fun addHighlightSelectorCell() {
        val spacingHeight = 8f
        SpacerModel("Verticall Spacer 0", spacingHeight).addTo(this@QuoteHighlightsTabbedEpoxyController)

        val color = props.highlights.find { it.userId == props.currentUser?.id }?.color
        val formState = HighlightFormState(
            currentColor = color,
            quoteId = this@QuoteHighlightsTabbedEpoxyController.quoteId,
            quoteRef = this@QuoteHighlightsTabbedEpoxyController.quoteRef,
            formId = this@QuoteHighlightsTabbedEpoxyController.formId,
            readingContext = readingContext,
            sessionId = sessionId,
            isArchived = props.isArchived,
            isUserConnected = props.isUserConnected
        )

        HighlightsSelectorCell(formState)
                .addTo(this@QuoteHighlightsTabbedEpoxyController)

        SpacerModel("Verticall Spacer 1", spacingHeight).addTo(this@QuoteHighlightsTabbedEpoxyController)
    }

    /**
     * Skips the rebuild when the same tab is tapped again, so repeated taps do not rebuild
     * identical models.
     */
    private fun setSelectedColor(color: Highlight.Color) {
        if (selectedColor == color) {
            return
        }
        selectedColor = color
        requestModelBuild()
    }

    override fun buildModels() {
        // Whenever a quoteRef is present and no highlight list exists, this shows the selector
        // with the empty placeholder instead of a loading cell; only a quote without a quoteRef
        // reaches the loading branch below.
        if (quoteRef != null && props.totalItemCount == null) {
            addHighlightSelectorCell()
            EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                            EmptyDataSourcePlaceholder.Data(
                                            titleResId = R.string.annotations_empty_list_message_title,
                                            subtitleResId = when (props.currentUser?.accountType) {
                                                AccountType.STUDENT -> R.string.student_annotations_empty_list_message_subtitle
                                                else ->
                                                    R.string.teacher_annotations_empty_list_message_subtitle
                                            },
                                            imageResId = R.drawable.ok_dude_neutral_42
                                    )
                    )
                    .addTo(this@QuoteHighlightsTabbedEpoxyController)
            return
        }

        when (val count = props.totalItemCount) {
            null -> {
                SpacerModel("LoadSpacer", 8f)
                        .addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
                SpacerModel("FooterSpacer", 16f)
                        .addTo(this)
            }
            else -> {
                addHighlightSelectorCell()

                // With a list present, 0 shows the same empty placeholder as above, and any
                // positive count shows the colour tabs.
                when (count) {
                    0 -> {
                        EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                                        EmptyDataSourcePlaceholder.Data(
                                                        titleResId = R.string.annotations_empty_list_message_title,
                                                        subtitleResId = when (props.currentUser?.accountType
                                                        ) {
                                                            AccountType.STUDENT -> R.string.student_annotations_empty_list_message_subtitle
                                                            else ->
                                                                R.string.teacher_annotations_empty_list_message_subtitle
                                                        },
                                                        imageResId = R.drawable.ok_dude_neutral_42
                                                )
                                )
                                .addTo(this@QuoteHighlightsTabbedEpoxyController)
                    }
                    else -> {
                        // One tab per Highlight.Color that has at least one highlight, labelled
                        // with its count; for example, highlights coloured yellow, yellow, blue
                        // give tabs "2" and "1", and colours with no highlights are dropped by
                        // mapNotNull.
                        TabCell(
                                        ItemListState(
                                            Highlight.Color.values().mapNotNull {
                                                val userIds = props.highlights.filter { highlight ->
                                                    highlight.color == it
                                                }.map {
                                                    it.userId
                                                }
                                                if (userIds.isEmpty()) {
                                                    null
                                                } else {
                                                    TabItem(
                                                                    userIds.size.toString(),
                                                                    it.feedHighlightBackgroundColorId,
                                                                    R.drawable.bullet,
                                                                    it
                                                            )
                                                }
                                            }
                                        ).apply {
                                            // The tab callback goes through setSelectedColor,
                                            // which triggers the rebuild that lists the users
                                            // below.
                                            callback = {
                                                setSelectedColor(it)
                                            }
                                        }
                                )
                                .addTo(this@QuoteHighlightsTabbedEpoxyController)

                        SpacerModel("Verticall Spacer 2", 8f).addTo(this@QuoteHighlightsTabbedEpoxyController)

                        // Lists one UserCell per highlight of the selected colour, in the order
                        // the highlights are stored.
                        val colorUserIds = props.highlights.filter { it.color == selectedColor }.map { it.userId }

                        colorUserIds.forEach {
                            UserCell.UserCellConnector(owner, UserCell.CellData(it)).addTo(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Props are rebuilt from the whole state on every change, using the ids this controller was
     * constructed with.
     */
    override fun mapStateToProps(state: AppState): QuoteHighlightsProps {
        return QuoteHighlightsProps.createFromState(state, quoteId, quoteRef, readingContext)
    }
}
