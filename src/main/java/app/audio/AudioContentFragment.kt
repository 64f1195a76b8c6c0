/*
 * Drives the audio recording panel from store state. mapStateToProps copies the audio content, the
 * reader session id and the last visible sentence into Props, and render switches the panel
 * between uploading, upload-error, recorded and idle layouts. Taps go back to the store as
 * dispatched actions or upload requests. A read-aloud recording first passes through a title
 * dialog, whose submit updates the store and then starts the upload. The recorder is handed in
 * from outside through setRecorder, passed to the AudioView when the recorded filename changes,
 * and released once an upload is dispatched.
 */
package app.audio

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.setTextResource
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.TextInputDialog
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton

class AudioContentFragment : StoreFragment<AudioContentFragment.Props>(R.layout.frag_audio_content) {

    /**
     * Set only through setRecorder; render passes it to the AudioView and uploadAudio releases it.
     */
    private var recorder: ElapsedMediaRecorder? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Consume touch gestures so they don't pass through to views underneath.
        view.setOnTouchListener(::isActionDown)
    }

    /**
     * Returns true only for ACTION_DOWN, so the root view claims each gesture at its start; the
     * mask strips the pointer index bits from the action.
     */
    private fun isActionDown(view: View, event: MotionEvent) =
        (event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN

    override fun onDestroyView() {
        // Clears the AudioView before the base class tears down the view.
        view!!.findViewById<AudioView>(R.id.audio_view).reset()
        super.onDestroyView()
    }

    private fun onRecordClick(props: Props, view: View) {
        // A read-aloud needs a title first, so it goes through the dialog; every other kind of
        // content, or null, goes straight to uploadAudio.
        when (props.audioContent) {
            is AudioContent.ReadAloud -> showReadAloudEditDialog(
                props.audioContent,
                props.sessionId,
                props.lastReaderSentenceId
            )
            else -> uploadAudio(props.audioContent, props.sessionId)
        }
    }

    private fun showReadAloudEditDialog(
        readAloud: AudioContent.ReadAloud,
        sessionId: String?,
        endSentenceId: Int?
    ) {
        with(TextInputDialog.TextInputDialogBuilder()) {
            titleTextResId = R.string.audio_dialog_title
            type = FormField.InputType.TEXT
            hintTextResId = R.string.audio_dialog_hint
            buttonTextResId = R.string.audio_dialog_send
            build()
        }.also {
            // Blank or whitespace-only input yields an error status; any other text yields null.
            it.validator = { text: String ->
                if (text.isBlank())
                    FormField.Status.Error(textResId = R.string.audio_dialog_empty_text_error)
                else null
            }

            // Example: the text "Intro" with endSentenceId 42 gives a copy titled "Intro" that
            // ends at sentence 42; with endSentenceId null, the copy keeps the content's own end
            // sentence. The store gets the new content before the upload starts.
            it.onSubmit = { text ->
                readAloud.copy(title = text).also { content ->
                    (endSentenceId?.let { content.copy(endSentenceId = it) } ?: content)
                        .also { newContent ->
                            store.dispatch(AudioActions.SetAudioContent(newContent))
                            uploadAudio(newContent, sessionId)
                        }
                }
            }

            it.show(childFragmentManager, null)
        }
    }

    private fun uploadAudio(content: AudioContent?, sessionId: String?) {
        // Nothing is sent for null content.
        content ?: return
        // Read-alouds use their own upload request, which takes no session id; other kinds send
        // the reader session id along.
        store.dispatch(
            if (content is AudioContent.ReadAloud)
                ReadAloudsRequests.Upload(audioContent = content, from = AudioRequests.From.READER)
            else
                AudioRequests.UploadAudio(
                    audioContent = content,
                    from = AudioRequests.From.READER,
                    sessionId = sessionId
                )
        )

        // The recorder is released only after the request has been dispatched.
        recorder?.release()
    }

    private fun onUploadRetryClick(props: Props, view: View) {
        uploadAudio(props.audioContent, props.sessionId)
    }

    private fun onClearAudioClick(view: View) {
        store.dispatch(AudioActions.ClearAudioContent())
    }

    override fun render(props: Props, previousProps: Props?) {

        // The AudioView is bound and shown on every render; the uploading branch below hides it
        // again.
        view!!.findViewById<AudioView>(R.id.audio_view).bindContent(props.audioContent)
        view!!.findViewById<AudioView>(R.id.audio_view).visibility = View.VISIBLE

        // Sets the instruction title by content kind; the uploading and upload-error branches
        // below replace this text.
        view!!.findViewById<GarviraTextView>(R.id.title).setTextResource(
            when (props.audioContent) {
                is AudioContent.Annotation -> R.string.audio_instructions_annotation
                is AudioContent.ReadAloud -> R.string.audio_instructions_read_aloud
                else -> 0
            }
        )

        // Branches are checked in order: uploading, upload error, a recorded file, then idle. A
        // content that already has a filename still shows the progress or error layout while its
        // state says so.
        if (AudioContent.State.UPLOADING == props.audioContent?.state) {
            view!!.findViewById<ImageView>(R.id.record_button).visibility = View.INVISIBLE
            view!!.findViewById<ProgressBar>(R.id.record_progress).visibility = View.VISIBLE
            view!!.findViewById<GarviraTextView>(R.id.title)
                .text = getString(R.string.audio_uploading_message)
            view!!.findViewById<AudioView>(R.id.audio_view).visibility = View.GONE
            view!!.findViewById<MaterialButton>(R.id.upload_retry_button).visibility = View.GONE
            view!!.findViewById<MaterialButton>(R.id.clear_audio_button).visibility = View.GONE
        } else if (AudioContent.State.UPLOAD_ERROR == props.audioContent?.state) {
            view!!.findViewById<GarviraTextView>(R.id.title).let {
                // Only annotations and read-alouds are expected in the upload-error state; the
                // three other kinds throw IllegalStateException here.
                it.text = getString(
                    when (props.audioContent) {
                        is AudioContent.Annotation -> R.string.audio_upload_error
                        is AudioContent.ReadAloud -> R.string.read_aloud_upload_error
                        is AudioContent.FeedComment,
                        is AudioContent.FeedPost,
                        is AudioContent.ReadAloudReply -> throw IllegalStateException()
                    }
                )
            }
            view!!.findViewById<ProgressBar>(R.id.record_progress).visibility = View.INVISIBLE
            view!!.findViewById<MaterialButton>(R.id.upload_retry_button).visibility = View.VISIBLE
            view!!.findViewById<MaterialButton>(R.id.clear_audio_button).visibility = View.VISIBLE

            // Listeners are reattached on each render, so they capture the current props.
            view!!.findViewById<MaterialButton>(R.id.upload_retry_button).setOnClickListener {
                onUploadRetryClick(props, it)
            }

            view!!.findViewById<MaterialButton>(R.id.clear_audio_button).setOnClickListener {
                onClearAudioClick(it)
            }
        } else if (props.audioContent?.filename != null) {
            view!!.findViewById<MaterialButton>(R.id.upload_retry_button).visibility = View.GONE
            view!!.findViewById<ImageView>(R.id.record_button).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.record_progress).visibility = View.INVISIBLE
            view!!.findViewById<ImageView>(R.id.record_button)
                .setImageResource(R.drawable.ic_garvira_record)
            // This is also true on the first render, when previousProps is null and a filename is
            // present, so the recorder reaches the AudioView then and again for each new file.
            if (props.audioContent?.filename != previousProps?.audioContent?.filename)
                view!!.findViewById<AudioView>(R.id.audio_view)?.setRecorder(recorder)
            view!!.findViewById<ImageView>(R.id.record_button).setOnClickListener {
                onRecordClick(props, it)
            }
        } else {
            view!!.findViewById<ImageView>(R.id.record_button).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.record_progress).visibility = View.INVISIBLE
            view!!.findViewById<ImageView>(R.id.record_button)
                .setImageResource(R.drawable.ic_garvira_record_inactive)
            // Clears any listener left from an earlier render before the state check decides
            // whether to set a new one.
            view!!.findViewById<ImageView>(R.id.record_button).setOnClickListener(null)
            // While a record is asked for, a tap on the button starts the recording.
            if (props.audioContent?.state == AudioContent.State.ASKING_FOR_RECORD) view!!.findViewById<ImageView>(R.id.record_button)
                .setOnClickListener { store.dispatch(AudioActions.SetAudioContentState(AudioContent.State.RECORDING)) }
        }
    }

    /**
     * lastReaderSentenceId is null when the reader has no current page info; the read-aloud dialog
     * then leaves the end sentence unchanged.
     */
    override fun mapStateToProps(state: AppState) = Props(
        audioContent = state.audioContent.audioContent,
        sessionId = state.reader.sessionIdentifier,
        lastReaderSentenceId = state.reader.currentPageInfo?.lastVisibleSentenceId
    )

    /**
     * Takes effect on the next render whose filename differs from the previous one, or on the next
     * upload.
     */
    fun setRecorder(recorder: ElapsedMediaRecorder?) {
        this.recorder = recorder
    }

    data class Props(
        val audioContent: AudioContent?,
        val sessionId: String?,
        val lastReaderSentenceId: Int?
    )
}
