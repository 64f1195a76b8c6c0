/*
 * Shows one read aloud as a card with a replies-count button and a reply button, inflating its
 * layout into itself when it is constructed. Props.create reads app state into the card's props
 * plus the total reply count for that read aloud. bindProps binds the card, sets the pluralised
 * count text and wires both buttons to navigation using the read aloud id and reading context.
 */
package com.garvira.android.features.readaloud

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.garvira.android.R
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.extensions.openReadAloudReplies
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.google.android.material.button.MaterialButton
import app.core.AppComponent

class ReadAloudCommentView constructor(context: Context,
                                       attributeSet: AttributeSet? = null) :
        FrameLayout(context, attributeSet), AppComponent {

    data class Props(
            val readAloudCellProps: ReadAloudCell.CellProps,
            val commentCount: RelativeCount?
    ) {
        companion object {
            fun create(
                    state: AppState,
                    readAloudId: String,
                    readingContext: ReadingContext?
            ): Props {
                // Null when no replies have been loaded for this id, which leaves commentCount
                // null.
                val repliesPagedData = state.readAlouds.repliesForReadAloud[readAloudId]

                return Props(
                        ReadAloudCell.CellProps.create(
                                state,
                                readAloudId,
                                readingContext),
                        repliesPagedData?.totalCount
                )
            }
        }
    }

    /**
     * Attaching to this view makes the layout's children its own, so the findViewById calls in
     * bindProps can find them.
     */
    init {
        LayoutInflater.from(context)
                .inflate(R.layout.read_aloud_view_holder,
                        this,
                        true)
    }

    fun bindProps(props: Props) {
        val cell = findViewById<ReadAloudCell>(R.id.read_aloud_card)
        cell.bind(props.readAloudCellProps)

        val repliesButton = findViewById<MaterialButton>(R.id.commentCountButton)

        setTextOrHide(
                repliesButton,
                props.commentCount?.let {
                    // The count picks the plural form and also fills the format argument, so 1
                    // gives the singular text and 5 gives the plural text with 5 in it.
                    resources.getQuantityString(
                            R.plurals.comments_plural,
                            it.value,
                            it.value
                    )
                })

        // Click listeners are set only when the card props carry a read aloud with an id.
        props.readAloudCellProps.readAloud?.readAloudId?.let {
            repliesButton.setOnClickListener { _ ->
                context.openReadAloud(
                        it,
                        props.readAloudCellProps.readingContext)

            }

            // The reply button opens the replies screen with the trailing flag set to true, while
            // the count button opens the read aloud itself.
            findViewById<MaterialButton>(R.id.reply_button).setOnClickListener { _ ->
                context.openReadAloudReplies(
                        it,
                        props.readAloudCellProps.readingContext,
                        true)
            }
        }
    }
}
