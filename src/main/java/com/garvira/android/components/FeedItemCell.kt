/*
 * Renders one feed item, picked by its id, from the app store. mapStateToProps pulls the item's
 * content, and render shows either formatted text with an embed or an audio player with transcript
 * controls, plus an optional report line. The transcript controls have two modes. While the audio
 * is processing, the button dispatches a fetch request that carries a retry callback; otherwise
 * the button toggles a transcript that is already filled in. unbind clears the embed and resets
 * the audio player, so a recycled view holds none of its earlier content.
 */
package com.garvira.android.components

import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.toFormattedText
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserReport
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.EmbedContent
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import java.text.DateFormat
import org.rekotlin.StoreType
import com.garvira.android.R

class FeedItemCell(
    key: CharSequence,
    owner: LifecycleOwner,
    private val feedItemId: String,
    private val userReport: UserReport? = null
) : StoreEpoxyModel<ContentProps>(owner, R.layout.feed_item_cell) {

    /**
     * The caller's key becomes the Epoxy model id.
     */
    init { id(key) }

    /**
     * It is built with no looper argument, so delayed retries run on the looper of the thread that
     * created the cell.
     */
    private val handler = Handler()

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        // Lets taps on links inside the formatted text open them.
        view.findViewById<GarviraTextView>(R.id.textContent).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun unbind(view: View) {
        super.unbind(view)
        // Clears the embed and audio before the view is reused for another model.
        view.findViewById<EmbedContent>(R.id.embedContent).clear()
        view.findViewById<AudioView>(R.id.audioContent).reset()
    }

    override fun mapStateToProps(state: AppState): ContentProps {
        // A missing item gives null content, which render treats as neither text nor audio.
        val item = state.feeds.feedItems[feedItemId]
        return ContentProps(userContent = item?.content)
    }

    override fun render(props: ContentProps, oldProps: ContentProps?, view: View) {
        // The as? casts leave each value null unless the content has that subtype; text is checked
        // first in the when below.
        val textContent = (props.userContent as? UserContent.Text)?.value
        val audioContent = props.userContent as? UserContent.Audio

        // With null or any other content, no branch runs and these views keep what the previous
        // render set; the report line below still updates.
        when {
            textContent != null -> {
                view.findViewById<GarviraTextView>(R.id.textContent).text = textContent.toFormattedText(view.context)
                view.findViewById<EmbedContent>(R.id.embedContent).setContent(textContent)
                view.findViewById<GarviraTextView>(R.id.textContent).visibility = View.VISIBLE
                view.findViewById<EmbedContent>(R.id.embedContent).visibility = View.VISIBLE

                // Stops any audio left from a prior bind, then hides every transcript control
                // through showTranscript(null).
                view.findViewById<AudioView>(R.id.audioContent).reset()
                view.findViewById<AudioView>(R.id.audioContent).visibility = View.GONE
                showTranscript(view, null)
            }
            audioContent != null -> {
                view.findViewById<GarviraTextView>(R.id.textContent).visibility = View.GONE
                view.findViewById<EmbedContent>(R.id.embedContent).visibility = View.GONE

                view.findViewById<AudioView>(R.id.audioContent).bindUserAudio(audioContent)
                view.findViewById<AudioView>(R.id.audioContent).visibility = View.VISIBLE
                // While processing, the transcript is fetched on demand: the button starts enabled
                // with the show label, and a tap starts a fetch.
                if (audioContent.isProcessing) {
                    view.findViewById<ProgressBar>(R.id.transcriptProgress).visibility = View.GONE
                    view.findViewById<TextView>(R.id.transcriptText).visibility = View.GONE
                    view.findViewById<MaterialButton>(R.id.transcriptButton).apply {
                        visibility = View.VISIBLE
                        isEnabled = true
                        text = view.context.getString(R.string.show_transcript)
                        // this@FeedItemCell passes the model itself, so the request uses its id,
                        // handler and store.
                        setOnClickListener { requestTranscript(view, this@FeedItemCell, it) }
                    }
                } else {
                    // A null transcript hides the controls; a non-null one is filled in and kept
                    // hidden behind a toggle.
                    showTranscript(view, audioContent.transcript)
                }
            }
        }

        // The report line shows the report's creation date in the default locale's short date
        // format, followed by the author's name.
        if (userReport != null) {
            view.findViewById<TextView>(R.id.reportInfo).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.reportInfo).text = view.context.getString(
                R.string.report_info,
                DateFormat.getDateInstance(DateFormat.SHORT).format(userReport.created.date),
                userReport.author?.name?.toString()
            )
        } else {
            view.findViewById<TextView>(R.id.reportInfo).visibility = View.GONE
        }
    }

    /**
     * Sets every transcript control on each call, since a recycled view may carry state from
     * another item.
     */
    private fun showTranscript(view: View, transcript: String?) {
        if (transcript == null) {
            view.findViewById<MaterialButton>(R.id.transcriptButton).visibility = View.GONE
            view.findViewById<MaterialButton>(R.id.transcriptButton).setOnClickListener(null)
            view.findViewById<TextView>(R.id.transcriptText).visibility = View.GONE
            view.findViewById<ProgressBar>(R.id.transcriptProgress).visibility = View.GONE
        } else {
            view.findViewById<ProgressBar>(R.id.transcriptProgress).visibility = View.GONE
            view.findViewById<MaterialButton>(R.id.transcriptButton).visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.transcriptButton).isEnabled = true
            view.findViewById<MaterialButton>(R.id.transcriptButton).text = view.context.getString(R.string.show_transcript)
            view.findViewById<TextView>(R.id.transcriptText).text = transcript
            // The text starts hidden; the first tap shows it and switches the label to hide.
            view.findViewById<TextView>(R.id.transcriptText).visibility = View.GONE
            view.findViewById<MaterialButton>(R.id.transcriptButton).setOnClickListener { toggleTranscript(view, it) }
        }
    }

    /**
     * The transcript text's current visibility acts as the toggle state, so the label and the text
     * stay in step.
     */
    private fun toggleTranscript(root: View, clicked: View) {
        if (root.findViewById<TextView>(R.id.transcriptText).visibility == View.VISIBLE) {
            root.findViewById<TextView>(R.id.transcriptText).visibility = View.GONE
            root.findViewById<MaterialButton>(R.id.transcriptButton).text = clicked.context.getString(R.string.show_transcript)
        } else {
            root.findViewById<TextView>(R.id.transcriptText).visibility = View.VISIBLE
            root.findViewById<MaterialButton>(R.id.transcriptButton).text = clicked.context.getString(R.string.hide_transcript)
        }
    }

    private fun requestTranscript(root: View, cell: FeedItemCell, clicked: View) {
        // Disabling the button blocks repeat taps while the fetch is pending; only a later render
        // enables it again.
        root.findViewById<MaterialButton>(R.id.transcriptButton).isEnabled = false
        root.findViewById<MaterialButton>(R.id.transcriptButton).text = clicked.resources.getString(R.string.fetching_transcript)
        root.findViewById<ProgressBar>(R.id.transcriptProgress).visibility = View.VISIBLE

        // Each tap builds a new fetcher, and retry is passed as a bound reference so the request
        // can schedule another attempt.
        val fetcher = TranscriptFetcher(cell.feedItemId, cell.handler, cell.store)
        cell.store.dispatch(FeedRequests.FetchFeedItemTranscript(cell.feedItemId, fetcher::retry))
    }

    private data class TranscriptFetcher(
        val id: String,
        val handler: Handler,
        val store: StoreType<AppState>
    ) {
        /**
         * Each call posts one dispatch of the same request after 10000 ms; that request carries
         * retry again, so attempts go on for as long as retry keeps being called.
         */
        fun retry() {
            // 10 seconds
            handler.postDelayed({
                store.dispatch(FeedRequests.FetchFeedItemTranscript(id, this::retry))
            }, 10000)
        }
    }
}
