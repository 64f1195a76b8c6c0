/*
 * Maps the store's audio content to props and turns a tap on the recording layout into finishing a
 * recording made by an externally set recorder. render clears the layout background, stops for
 * idle props, binds the recorder's display to the recording text view and sets the click handler.
 * A click stops the recorder, requests the selected quote for annotations, then stores the output
 * file as recorded audio.
 */
package app.audio

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garvira.android.R
import com.garvira.android.extensions.appContext
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreFragment

class AudioRecordingFragment : StoreFragment<AudioRecordingFragment.AudioFragmentProps>(R.layout.fragment_audio_recording) {

    sealed class AudioFragmentProps {
        data class Annotation(
            val audioContent: AudioContent.Annotation,
            val readingContext: ReadingContext?,
            val quoteRef: QuoteRef?,
            val sessionId: String?
        ) : AudioFragmentProps()

        data class ReadAloud(
            val audioContent: AudioContent.ReadAloud
        ) : AudioFragmentProps()
        object IdleProps : AudioFragmentProps()
    }

    private var recorder: ElapsedMediaRecorder? = null

    override fun mapStateToProps(state: AppState): AudioFragmentProps {
            // Any content that is neither an annotation nor read-aloud maps to the idle props,
            // which render ignores.
            return when (val audioContent = state.audioContent.audioContent) {
                is AudioContent.Annotation -> {
                    // The quote ref is picked using the reader's form and segmentation ids and may
                    // be null, which later blocks dispatching on click.
                    AudioFragmentProps.Annotation(
                        audioContent,
                        state.reader.readingContext,
                        audioContent.selectedQuoteRef(
                            state.reader.formId,
                            state.reader.segmentationId
                        ),
                        state.reader.sessionIdentifier
                    )
                }
                is AudioContent.ReadAloud -> {
                    AudioFragmentProps.ReadAloud(audioContent)
                }
                else -> AudioFragmentProps.IdleProps
            }
    }

    override fun render(props: AudioFragmentProps, previousProps: AudioFragmentProps?) {

        view?.findViewById<ConstraintLayout>(R.id.recordingLayout)?.apply {
            setBackgroundColor(ContextCompat.getColor(appContext, android.R.color.transparent))
        }

        when (props) {
            is AudioFragmentProps.IdleProps -> {
                // Idle props leave the recorder's text view and any earlier click listener as they
                // were.
                return
            }
            else -> {}
        }

        // Rebinding on each render sends elapsed time to the currently shown view; nothing happens
        // without a recorder.
        recorder?.garviraRecorderListener?.setTextView(view?.findViewById<GarviraTextView>(R.id.tvRecording))

        // The listener is replaced on each render, so a click uses the latest props.
        requireView().findViewById<ConstraintLayout>(R.id.recordingLayout).setOnClickListener { view ->
            onRecordClick(props, view)
        }
    }

    private fun onRecordClick(props: AudioFragmentProps, view: View) {
        recorder?.apply {
            // The recorder stops before any check, so it stops even when nothing is dispatched
            // afterwards.
            stopRecording()
            when (props) {
                is AudioFragmentProps.Annotation -> {
                    // Without a quote and a reading context nothing is dispatched at all
                    val qRef = props.quoteRef ?: return
                    // These returns leave onRecordClick itself because apply is inline, so the
                    // filename dispatch below is skipped too.
                    val context = props.readingContext ?: return
                    store.dispatch(QuotesRequests.FetchByRef(
                        quoteRef = qRef,
                        readingContext = context,
                        sessionId = props.sessionId
                    ))
                }
                else -> {}
            }
            // Reached for read-aloud content and for annotations that passed both checks, storing
            // the recorder's output path as recorded audio.
            store.dispatch(
                AudioActions.SetAudioContentFilename(
                    audioContentState = AudioContent.State.RECORDED,
                    filename = outputPath
                )
            )
        }
    }

    /**
     * Passing null detaches the recorder, after which clicks do nothing.
     */
    fun setRecorder(recorder: ElapsedMediaRecorder?) {
        this.recorder = recorder
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ConstraintLayout>(R.id.recordingLayout)?.apply {
            setBackgroundColor(ContextCompat.getColor(appContext, android.R.color.transparent))
        }
    }
}
