/*
 * Combines a text field, an emoji picker button, a send button and an audio recorder inside a
 * MotionLayout, and drives them from the app store once bindAudio is called. bindAudio stores the
 * recording context (from, type, listener) and subscribes: toProps reduces AppState to Props, and
 * updateFromProps applies each new Props against the previous one. A picked emoji is inserted at
 * the cursor and then cleared in the store. A missing annotation collapses and resets the
 * recorder, and an uploading one raises the upload dialog. The send button switches roles:
 * showAudioButton makes it collapse the recorder, and showAudioSendButton makes it send a finished
 * recording. The type field flips between ANNOTATION (clearInput) and REPLY (setReplyTarget) and
 * is read when recording starts.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.LifecycleOwner
import analytics.Action
import com.garvira.android.R
import com.garvira.android.extensions.clearFocusAndHideKeyboard
import com.garvira.android.extensions.openReactionsPicker
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.Features
import com.garvira.android.models.hasFeature
import app.core.AppComponent

class InputFieldWithReactions(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), AppComponent {

    /**
     * Only one store connection is kept; bindAudio ends the previous one before replacing it, and
     * onDetach ends it and sets this to null.
     */
    private var storeSubscription: StoreConnection? = null

    /**
     * These three are set by bindAudio and read later by the add-audio click and by the default
     * send lambda, so they stay null until bindAudio runs.
     */
    private var audioView: AudioView.RecordListener? = null
    private var from: AudioRequests.From? = null
    private var type: AudioRequests.Type? = null

    /**
     * Read only when the default send lambda runs, so it can still be assigned after
     * showAudioSendButton is called.
     */
    var sessionId: String? = null

    /**
     * Feeds canAudio in toProps, so a change takes effect only at the next props evaluation; init
     * leaves it true.
     */
    private var audioEnabled: Boolean = false

    fun setAudioEnabled(enabled: Boolean) {
        audioEnabled = enabled
    }

    init {
        View.inflate(context, R.layout.layout_input_with_reactions, this)
        findViewById<ImageButton>(R.id.emojiButton).setOnClickListener {
            context.openReactionsPicker(ReactionTarget.InputFieldReaction())
        }
        findViewById<ImageButton>(R.id.addAudioButton).setOnClickListener {
            // Expands the layout to its recorder state before the recorder gets its listener.
            findViewById<MotionLayout>(R.id.inputWithReactionsLayout).transitionToEnd()
            val currentAudioView = audioView
            if (currentAudioView != null) {
                // Passes type as it is before the clearInput call below resets it to ANNOTATION,
                // so a reply recording is still tagged REPLY.
                findViewById<AudioView>(R.id.audioInputView).setRecordListener(currentAudioView, type
                )
            }
            val currentFrom = from
            val currentType = type
            // Tracking needs both values, so no event is sent before bindAudio.
            if (currentFrom != null && currentType != null) {
                trackAudioStart(currentFrom, currentType)
            }
            clearInput()
        }
        showAudioButton()
        findViewById<GarviraEditText>(R.id.editText).setMentionTokenizer()
        audioEnabled = true
    }

    private fun trackAudioStart(from: AudioRequests.From, type: AudioRequests.Type) {
        eventReporter.track(
            Action.MetadataAction(
                "Start Record Audio Content", mapOf(
                    "context" to from.analyticsPropertyName,
                    "type" to type.analyticsPropertyName
                )
            )
        )
    }

    private fun showUploadingDialog() {
        // show dialog
        store.dispatch(FeedbackAction.ShowUploadingDialog())
    }

    /**
     * currentProps is null on the first call, so any non-null character then counts as new.
     */
    private fun updateFromProps(props: Props, currentProps: Props?) {
        if (props.characterForInputField != currentProps?.characterForInputField && props.characterForInputField != null) {
            findViewById<GarviraEditText>(R.id.editText).apply {
                text.insert(
                    selectionStart, props.characterForInputField
                )
            }
            // Resetting the store character to null lets the same emoji be inserted again: picking
            // "😀" twice goes "😀", null, "😀", and each step differs from the previous props.
            store.dispatch(ReactionsActions.AddEmojiIntoInputFiled(null))
        }
        val annotation = props.audioAnnotation
        // Also null when the audio content is not an Annotation, so that case collapses and resets
        // the recorder too.
        if (annotation == null) {
            findViewById<MotionLayout>(R.id.inputWithReactionsLayout).transitionToStart()
            showAudioButton()
            findViewById<AudioView>(R.id.audioInputView).reset()
        }
        val state = annotation?.state
        // Dispatches the dialog action on every props update while the state stays UPLOADING.
        if (state == AudioContent.State.UPLOADING) {
            showUploadingDialog()
        }
        // Overrides the visibility that bindAudio chose from whether a listener was given.
        findViewById<ImageButton>(R.id.addAudioButton).visibility =
            if (props.canAudio) View.VISIBLE else View.GONE
    }

    /**
     * Puts the send button in its collapse role with the audio icon; showAudioSendButton later
     * replaces both icon and click action.
     */
    private fun showAudioButton() {
        findViewById<ImageButton>(R.id.sendButton).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.sendButton).setImageResource(R.drawable.ic_audio)
        findViewById<ImageButton>(R.id.sendButton).setOnClickListener {
            findViewById<MotionLayout>(R.id.inputWithReactionsLayout).transitionToStart()
            findViewById<AudioView>(R.id.audioInputView).reset()
        }
    }

    /**
     * The default send dispatches UploadAudio with the from and sessionId values current at click
     * time; callers can pass their own send instead.
     */
    fun showAudioSendButton(
        audioContent: AudioContent, send: (AudioContent) -> Unit = {
            store.dispatch(
                AudioRequests.UploadAudio(
                    it, from, sessionId
                )
            )
        }
    ) {
        findViewById<ImageButton>(R.id.sendButton).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.sendButton).setImageResource(R.drawable.ic_send)
        findViewById<ImageButton>(R.id.sendButton).setOnClickListener {
            send(audioContent)
        }
    }

    private data class Props(
        val characterForInputField: String?, val audioAnnotation: AudioContent.Annotation?, val canAudio: Boolean
    )

    /**
     * canAudio is true only when the app is online, the user has RECORD_AUDIO and audioEnabled is
     * set.
     */
    private fun toProps(state: AppState): Props {
        val reactionsState = state.reactions
        val audioState = state.audioContent
        val audio = audioState.audioContent
        return Props(
            reactionsState.inputFiledCharacter,
            audioAnnotation = audio as? AudioContent.Annotation,
            canAudio = !state.ui.isOffline && state.currentUser.hasFeature(Features.RECORD_AUDIO) && audioEnabled
        )
    }

    fun bindAudio(
        owner: LifecycleOwner,
        from: AudioRequests.From,
        type: AudioRequests.Type,
        audioView: AudioView.RecordListener? = null
    ) {
        // Ending the old subscription first keeps a second bindAudio call from leaving two
        // connections feeding updateFromProps.
        storeSubscription?.terminate()
        storeSubscription = store.connect(owner, ::toProps, ::updateFromProps)
        this.audioView = audioView
        this.from = from
        this.type = type
        if (audioView != null) {
            if (audioView != null) {
                findViewById<AudioView>(R.id.audioInputView).setRecordListener(audioView, type)
            }
            findViewById<ImageButton>(R.id.addAudioButton).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.addAudioButton).visibility = View.GONE
        }
        // The recorder starts hidden after every bind, whatever state it was left in.
        findViewById<AudioView>(R.id.audioInputView).visibility = View.GONE
    }

    fun collapse() {
        findViewById<MotionLayout>(R.id.inputWithReactionsLayout).transitionToStart()
        showAudioButton()
    }

    /**
     * Besides clearing text and focus, this switches the next recording back to ANNOTATION.
     */
    fun clearInput() {
        findViewById<GarviraEditText>(R.id.editText).apply {
            text?.clear()
            clearFocusAndHideKeyboard()
        }
        type = AudioRequests.Type.ANNOTATION
    }

    /**
     * With a hint, the text is replaced by the formatted reply prefix and the cursor moved to its
     * end; without one, the existing text stays. Both paths focus the field and set REPLY.
     */
    fun setReplyTarget(hint: String? = null) {
        if (hint != null) {
            findViewById<GarviraEditText>(R.id.editText).apply {
                setText(this@InputFieldWithReactions.context.getString(R.string.commentToAnswer, hint), TextView.BufferType.EDITABLE)
                setSelection(findViewById<GarviraEditText>(R.id.editText).text.length)
            }
        }
        findViewById<GarviraEditText>(R.id.editText).requestFocusAndShowKeyboard()
        type = AudioRequests.Type.REPLY
    }

    fun setHint(hintResId: Int) = findViewById<GarviraEditText>(R.id.editText).setHint(
        context.getString(hintResId)
    )

    /**
     * Only the icon changes; the emoji button's click still opens the reactions picker.
     */
    fun setMultiLine() {
        findViewById<GarviraEditText>(R.id.editText).apply {
            maxLines = Int.MAX_VALUE
        }
        findViewById<ImageButton>(R.id.emojiButton).setImageResource(R.drawable.ic_done)
    }

    var text: String
        get() = findViewById<GarviraEditText>(R.id.editText).text.toString()
        set(value) = findViewById<GarviraEditText>(R.id.editText).setText(
            value, TextView.BufferType.EDITABLE
        )

    fun focusInput() = findViewById<GarviraEditText>(R.id.editText).requestFocusAndShowKeyboard()

    fun setOnFocusChangeListener(l: (Boolean) -> Unit) {
        findViewById<GarviraEditText>(R.id.editText).setOnFocusChangeListener { _, hasFocus ->
            l(hasFocus)
        }
    }

    /**
     * Store updates stop until bindAudio is called again, and the add-audio button stays hidden
     * until then.
     */
    fun onDetach() {
        storeSubscription?.terminate()
        storeSubscription = null
        findViewById<AudioView>(R.id.audioInputView).reset()
        findViewById<ImageButton>(R.id.addAudioButton).visibility = View.GONE
    }
}
