/*
 * A comment entry bar for a feed item. It inflates its layout, shows the send button only while
 * the text field has focus, and loads the current user's avatar. bindFeedItem must run before
 * sending does anything: it records the item id, subscribes to the store's audio content, and
 * wires audio recording through RecordingListener. A saved recording goes into the store through
 * SetAudioContent. The subscription then collapses the field when content is cleared, or asks for
 * an upload dialog while uploading. reset undoes the binding.
 */
package com.garvira.android.features.feed.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.app.MainApplication
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AudioContentState
import com.garvira.android.models.AudioContent
import com.garvira.android.ui.AudioView
import app.core.AppComponent
import com.squareup.picasso.Picasso
import app.image.ImageUrls
import kotlinx.android.synthetic.main.comment_input_view.view.*
import com.garvira.android.R

class CommentInputAccessoryView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), AppComponent {

    // Stores a recorded audio comment for the feed item and shows it in the input field
    class RecordingListener(
        private val feedItemId: String,
        private val view: CommentInputAccessoryView
    ) : AudioView.RecordListener {
        /**
         * Wraps the saved file as a RECORDED comment for this listener's feed item, puts it in the
         * store, then offers it for sending from the input field.
         */
        override fun onRecordSaved(fileName: String) {
            val comment = AudioContent.FeedComment(feedItemId, fileName, AudioContent.State.RECORDED)
            view.store.dispatch(AudioActions.SetAudioContent(comment))
            view.inputField.showAudioSendButton(comment)
        }

        /**
         * Cancelling a recording collapses the field and drops any stored audio content.
         */
        override fun cancel() {
            view.inputField.collapse()
            view.store.dispatch(AudioActions.ClearAudioContent())
        }
    }

    /**
     * Set by bindFeedItem and cleared by reset. While it is null, sending posts nothing.
     */
    private var feedItemId: String? = null
    /**
     * At most one store connection is held at a time. Each bind replaces it and reset terminates
     * it.
     */
    private var storeSubscription: StoreConnection? = null

    init {
        View.inflate(context, R.layout.comment_input_view, this)

        inputField.setOnFocusChangeListener { isFocused ->
            message_input_send_button.visibility = if (isFocused) View.VISIBLE else View.GONE
        }

        inputField.setHint(R.string.add_comment_hint)
        message_input_send_button.setOnClickListener(::onSendClicked)

        // The avatar loads only when the current user has an image id.
        val id = MainApplication.instance.currentUser?.image
        if (id != null) {
            // Requests the image at the avatar's pixel width.
            val url = ImageUrls
                .withWidth(id, resources.getDimensionPixelSize(R.dimen.avatar_size))
            Picasso.get()
                .load(url)
                .placeholder(R.drawable.ic_amorphous_avatar)
                .into(avatar)
        }
    }

    private fun onSendClicked(v: View) {
        // Empty text does nothing. With text, the input is cleared whether or not a feed item is
        // bound.
        if (inputField.text.length > 0) {
            feedItemId?.let { store.dispatch(FeedRequests.PostComment(it, inputField.text)) }
            clearInput()
        }
    }

    fun bindFeedItem(owner: LifecycleOwner, feedItemId: String) {
        this.feedItemId = feedItemId

        // Terminating the previous connection first means rebinding to another item does not leave
        // an older subscription running.
        storeSubscription?.terminate()
        storeSubscription = store.connect(owner, { state: AppState -> state.audioContent }) { props, state  ->
            onAudioStateChanged(props)
        }

        // Tags recordings as comments posted to the feed. The listener captures this call's
        // feedItemId.
        inputField.bindAudio(owner,
            AudioRequests.From.POST_TO_FEED,
            AudioRequests.Type.COMMENT,
            RecordingListener(feedItemId, this))
    }

    /**
     * Both checks run on every change. Null content collapses the field, and UPLOADING content
     * requests the upload dialog.
     */
    fun onAudioStateChanged(props: AudioContentState) {
        if (props.audioContent == null) {
            inputField.collapse()
        }

        if (props.audioContent?.state == AudioContent.State.UPLOADING) {
            store.dispatch(FeedbackAction.ShowUploadingDialog())
        }
    }

    private fun clearInput() {
        inputField.clearInput()

    }

    fun mentionUser(username: String) {
        inputField.setReplyTarget(username)
    }

    /**
     * Undoes bindFeedItem. After this, send posts nothing until the next bind.
     */
    fun reset() {
        storeSubscription?.terminate()
        storeSubscription = null

        feedItemId = null
        inputField.onDetach()
    }

}
