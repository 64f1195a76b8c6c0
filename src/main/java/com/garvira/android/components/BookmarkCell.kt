/*
 * Shows one bookmark row in an Epoxy list, with props that mapStateToProps builds from the app
 * state and this cell's BookmarkData. render fills the position label, title, creation date and
 * card-or-list styling. It also wires two handlers. A tap opens the audio player for audio quotes,
 * or moves to the quote's sentence in the reader. The delete button queues a batch-delete request
 * as an offline action through the store.
 */
package com.garvira.android.components

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import analytics.formMetadata
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.features.reader.activities.ReaderTocActivity
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.Segmentation
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.R.dimen as Dimens
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings

class BookmarkCell(
    owner: LifecycleOwner,
    override val data: BookmarkData,
) : StoreEpoxyModel<QuoteFormProps>(
    owner,
    Layouts.bookmark_cell
) {

    init {
        // The model id comes from the data's string form, so the list treats any change in that
        // string as a different item.
        id("BookmarkCell", data.toString())
    }

    override fun render(
        props: QuoteFormProps,
        previous: QuoteFormProps?,
        view: View,
    ) {
        // Position, click and delete handling are bound only when the store holds a quote;
        // otherwise they are cleared so a recycled view keeps nothing from an earlier bookmark.
        view.findViewById<TextView>(Ids.bookmark_position).text = ""
        view.setOnClickListener(null)
        view.findViewById<ImageView>(Ids.bookmark_delete).setOnClickListener(null)
        // Audio bookmarks show the midpoint of the clip. For example, start 100 and end 140 give
        // 120, which formatElapsedTime shows as 02:00. Reader bookmarks show a pseudo page number
        // worked out from the sentence id.
        props.quote?.also { quote ->
            view.findViewById<TextView>(Ids.bookmark_position).text =
                if (quote.audio != null) {
                    // audio bookmarks
                    view.resources.getString(
                        Strings.bookmark_audio_time_format,
                        DateUtils.formatElapsedTime(((quote.audio.end + quote.audio.start) / 2).toLong())
                    )
                } else {
                    // reader bookmarks
                    String.format(
                        view.context.getString(Strings.reader_page_number_format),
                        Segmentation.pseudoPageNumberForSentenceId(quote.sentenceId),
                    )
                }
            view.setOnClickListener {
                val activity = view.context.findAppCompatActivity()
                if (quote.audio != null) {
                    // An audio tap does nothing until the form is present in the props. The player
                    // starts at the clip's start, not at the midpoint shown in the label.
                    val form = props.form
                    if (form != null) {
                        AudioBookActivity.openPlayer(
                            view.context,
                            form,
                            quote.sentenceId,
                            quote.audio.start,
                            null,
                            AudioBookActivity.Source.BOOKMARK,
                        )
                    }
                } else {
                    // The same Navigation position is used whether the reader is reached from its
                    // table of contents or from elsewhere.
                    val position = ReaderPosition.Sentence(
                        quote.sentenceId,
                        ReaderPosition.Source.Navigation
                    )
                    // Inside the reader's table of contents, the position is set in the store and
                    // that screen is closed. There is no need to launch a new reader.
                    if (activity is ReaderTocActivity) {
                        val parameters = mutableMapOf<String, Any?>("source" to "Reader")
                        // putAll runs after "source" is set, so a "source" key in the form
                        // metadata would replace the value set here.
                        props.form?.formMetadata()?.also { parameters.putAll(it) }
                        eventReporter.logEvent("Use Bookmark", parameters)
                        store.dispatch(ReaderActions.SetCurrentPosition(position))
                        activity.finish()
                    } else {
                        // This is the same event with a different source tag.
                        val parameters = mutableMapOf<String, Any?>("source" to "User Profile")
                        props.form?.formMetadata()?.also { parameters.putAll(it) }
                        eventReporter.logEvent("Use Bookmark", parameters)
                        // The event is logged even when no formId is present and the reader is not
                        // opened.
                        if (quote.formId != null) {
                            ReaderActivity.open(it.context, quote.formId, position)
                        }
                    }
                }
            }
            // listOfNotNull gives an empty list when the quote has no id, so the request then
            // names no bookmark.
            view.findViewById<ImageView>(Ids.bookmark_delete).setOnClickListener {
                store.dispatch(
                    OfflineActions.Enqueue(
                        BookmarksRequests.BatchDelete.Params(
                            map = listOfNotNull(quote.id),
                            formId = quote.formId,
                            readingContext = data.readingContext,
                        )
                    )
                )
            }
        }
        // For audio quotes with an asset, the zero-based spineIndex is shown one-based: index 0
        // becomes chapter 1. If there is no index, the asset title is used, then the quote text.
        // Other quotes use the asset title or the text. With no quote, the title is empty.
        view.findViewById<TextView>(Ids.bookmark_title).text = if (
            props.quote?.asset != null && props.quote.audio != null
        ) {
            props.quote.asset.spineIndex?.let {
                view.resources.getString(
                    Strings.bookmark_chapter_format,
                    it + 1,
                )
            } ?: props.quote.asset.title ?: props.quote.text
        } else if (props.quote != null) {
            props.quote.asset?.title ?: props.quote.text
        } else ""
        view.findViewById<TextView>(Ids.bookmark_date).text =
            data.bookmark.created.elapsedTimeString
        // Each branch sets all three views, so a recycled row never keeps the other mode's header,
        // padding or separator. The card form pads the sides and bottom only.
        if (data.displayAsCard) {
            view.findViewById<View>(Ids.bookmark_header).visibility = View.VISIBLE
            val pad = view.resources.getDimension(Dimens.bookmark_padding).toInt()
            view.findViewById<ConstraintLayout>(Ids.bookmark_content).setPadding(pad, 0, pad, pad)
            view.findViewById<View>(Ids.bookmark_separator).visibility = View.GONE
        } else {
            view.findViewById<View>(Ids.bookmark_header).visibility = View.GONE
            view.findViewById<ConstraintLayout>(Ids.bookmark_content).setPadding(0, 0, 0, 0)
            view.findViewById<View>(Ids.bookmark_separator).visibility = View.VISIBLE
        }
    }

    /**
     * Props are rebuilt from state for this bookmark's data on each state mapping.
     */
    override fun mapStateToProps(state: AppState) = QuoteFormProps.create(state, data)
}
