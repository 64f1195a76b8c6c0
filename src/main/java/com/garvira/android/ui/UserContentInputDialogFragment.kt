/*
 * Collects either typed text or a recorded audio clip in a bottom sheet and hands it back to the
 * parent fragment manager as a fragment result under the caller's request key. Arguments built by
 * newInstance set the hint, initial text, audio source and type, and client data, and the
 * companion helpers decode the result bundle. Every screen change goes through applyVisualState
 * with one of the VisualState cases: text mode on creation, audio mode from the toggle, recorded
 * from the recorder listener, uploading while an upload runs. Text is delivered at once, while
 * audio is first uploaded through a store action whose completion is awaited before the result is
 * delivered.
 */
package com.garvira.android.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.garvira.android.extensions.clearFocusAndHideKeyboard
import com.garvira.android.extensions.primaryLanguage
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.models.AudioContent
import com.garvira.android.models.RawUserContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import app.core.AppComponent
import app.core.AppConfig
import com.garvira.android.R
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.CancellationException

class UserContentInputDialogFragment : BaseBottomSheetFragment(R.layout.dialog_user_content_input), AppComponent {

    private val sheetBackgroundColorRes = R.color.sheet_background

    private val audioListener = AudioRecordListener()

    companion object {

        // Optional values are stored only when non-null, so reading them back gives null for
        // absent keys. A hint id of 0 means no hint, because onViewCreated skips 0.
        fun newInstance(
            requestKey: String,
            @StringRes textHintResId: Int = 0,
            // initial text in the input field.
            textInput: String? = null,
            audioFrom: AudioRequests.From? = null,
            audioType: AudioRequests.Type? = null,
            // optional client data. This bundle is copied and returned as a part of a result.
            clientData: Bundle? = null
        ): UserContentInputDialogFragment {
            val fragment = UserContentInputDialogFragment()
            val args = Bundle()
            args.putString(Keys.REQUEST_KEY, requestKey)
            args.putInt(Keys.TEXT_HINT_RES_ID, textHintResId)
            if (textInput != null) {
                args.putString(Keys.TEXT_INPUT, textInput)
            }
            if (audioFrom != null) {
                args.putSerializable(Keys.AUDIO_FROM, audioFrom)
            }
            if (audioType != null) {
                args.putSerializable(Keys.AUDIO_TYPE, audioType)
            }
            if (clientData != null) {
                args.putBundle(Keys.CLIENT_DATA, clientData)
            }
            fragment.arguments = args
            return fragment
        }

        // Reads the bundle received by the fragment result listener and returns null when the
        // caller passed no client data.
        fun getClientData(bundle: Bundle): Bundle? {
            return bundle.getBundle(Keys.CLIENT_DATA)
        }

        // Parses the JSON string stored under RESULT with Gson, using the type token so it targets
        // RawUserContent. It returns null when no result string is present.
        fun getResult(bundle: Bundle): RawUserContent? {
            return bundle.getString(Keys.RESULT, null)?.let {
                AppConfig.createGson().create().fromJson(
                    it,
                    RawUserContentTypeToken().type
                )
            }
        }
    }

    // ===========================================================================
    // Visual State
    // ===========================================================================

    private sealed class VisualState {
        /**
         * AudioRecorded carries the recorded content so the submit button can upload it later; the
         * other states carry no data.
         */
        object TextMode : VisualState()
        object AudioMode : VisualState()
        data class AudioRecorded(val audioContent: AudioContent) : VisualState()
        object Uploading : VisualState()
    }

    /**
     * This does nothing once the view is gone. Otherwise every control's visibility, focus and
     * handler is set from the argument alone, so the screen never depends on the previous state.
     */
    private fun applyVisualState(visualState: VisualState) {
        val v = view ?: return

        val isTextMode = visualState is VisualState.TextMode
        val isAudioMode = visualState is VisualState.AudioMode
        val isAudioRecorded = visualState is VisualState.AudioRecorded
        val isUploading = visualState is VisualState.Uploading

        // Text input: visible in text mode
        val textInput = v.findViewById<InputFieldWithReactions>(R.id.inputField)
        textInput.visibility = if (isTextMode) View.VISIBLE else View.GONE

        // Select audio button: visible when text is visible and the audio type can be recorded
        val selectAudio = v.findViewById<ImageButton>(R.id.selectAudioButton)
        // Reads the visibility just set above, so the toggle button follows the input field
        // whenever the audio type is supported.
        selectAudio.visibility = if (textInput.isVisible && audioType == AudioRequests.Type.READ_ALOUD_REPLY) View.VISIBLE else View.GONE

        // Audio view: Visible when Audio or Recorded
        val audioView = v.findViewById<AudioView>(R.id.audioRecordView)
        audioView.visibility = if (isAudioMode || isAudioRecorded) View.VISIBLE else View.GONE

        // Select text button: visible when audio is visible
        val selectText = v.findViewById<ImageButton>(R.id.selectTextButton)
        // This depends on the audio view's visibility being set first, so the two assignments must
        // stay in this order.
        selectText.visibility = if (audioView.isVisible) View.VISIBLE else View.GONE

        // Progress: visible when uploading
        val uploadingText = v.findViewById<TextView>(R.id.uploadingLabel)
        val uploadingBar = v.findViewById<ProgressBar>(R.id.uploadingSpinner)
        uploadingText.visibility = if (isUploading) View.VISIBLE else View.GONE
        // The spinner mirrors the label, so both show only while uploading.
        uploadingBar.visibility = if (uploadingText.isVisible) View.VISIBLE else View.GONE

        // Focus/keyboard
        if (isTextMode) {
            // Posting defers the focus and keyboard request until the queued visibility change has
            // been handled.
            textInput.post { showKeyboard(textInput) }
        } else {
            textInput.clearFocusAndHideKeyboard()
        }

        // Record view lifecycle
        if (isAudioMode) {
            // Resetting before attaching the listener makes each entry into audio mode start a
            // fresh recording, including after cancel(). Text mode only resets and attaches no
            // listener. The recorded and uploading states leave the recorder untouched.
            audioView.reset()
            audioView.setRecordListener(audioListener, audioType)
        } else if (isTextMode) {
            audioView.reset()
        }

        // Action button
        val action = v.findViewById<MaterialButton>(R.id.submitButton)
        // In text mode the button submits text, and in the recorded state it uploads the captured
        // clip. In audio mode and while uploading it is disabled with no listener, and the early
        // return skips re-enabling it.
        if (isTextMode) {
            action.setOnClickListener { onSendClicked(it) }
        } else if (isAudioRecorded) {
            // The lambda captures a visualState that is AudioRecorded on this branch, so the cast
            // in onUploadAudioClicked holds.
            action.setOnClickListener { onUploadAudioClicked(visualState, it) }
        } else {
            action.setOnClickListener(null)
            action.isEnabled = false
            return
        }
        action.isEnabled = true
    }

    private fun onSendClicked(view: View) {
        submitText()
    }

    private fun onUploadAudioClicked(state: VisualState, view: View) {
        uploadAudio((state as VisualState.AudioRecorded).audioContent)
    }

    private fun showKeyboard(input: InputFieldWithReactions) {
        input.requestFocusAndShowKeyboard()
    }

    /**
     * Read fresh from arguments on each access. The as? cast yields null when arguments, the key
     * or the expected type are missing.
     */
    private val audioFrom: AudioRequests.From?
        get() {
            val a = arguments ?: return null
            val from = a.getSerializable(Keys.AUDIO_FROM) as? AudioRequests.From
            return from
        }

    private val audioType: AudioRequests.Type?
        get() {
            val a = arguments ?: return null
            val type = a.getSerializable(Keys.AUDIO_TYPE) as? AudioRequests.Type
            return type
        }

    // ===========================================================================
    // Audio Listener
    // ===========================================================================

    private inner class AudioRecordListener : AudioView.RecordListener {
        /**
         * Only READ_ALOUD_REPLY is accepted, which is the same type that makes the select-audio
         * button visible. The content is stored in the store before the recorded state is shown.
         */
        override fun onRecordSaved(fileName: String) {
            val t = audioType
            if (t != AudioRequests.Type.READ_ALOUD_REPLY) {
                throw IllegalStateException("unsupported audio type $t")
            }
            val audioContent = AudioContent.ReadAloudReply(
                AudioContent.State.RECORDED,
                fileName
            )
            store.dispatch(AudioActions.SetAudioContent(audioContent))
            applyVisualState(VisualState.AudioRecorded(audioContent))
        }

        /**
         * Clears the stored content and returns to audio mode, whose reset readies the recorder
         * for a new take.
         */
        override fun cancel() {
            store.dispatch(AudioActions.ClearAudioContent())
            applyVisualState(VisualState.AudioMode)
        }
    }

    // ===========================================================================
    // Bottom Sheet Behavior
    // ===========================================================================

    private fun expandSheet(sheet: BottomSheetDialog, di: DialogInterface) {
        // Runs once the dialog is shown, when its behavior is available. The sheet opens fully,
        // and because it skips the collapsed state and is not hideable, a downward swipe neither
        // collapses nor hides it.
        val behavior = sheet.behavior
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
        behavior.isHideable = false
    }

    // ===========================================================================
    // Lifecycle
    // ===========================================================================

    override val backgroundColorRes: Int? get() = sheetBackgroundColorRes

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { expandSheet(dialog, it) }
        return dialog
    }

    override fun onDestroyView() {
        // Resets the recorder while the view still exists, before super tears it down.
        view?.findViewById<AudioView>(R.id.audioRecordView)?.reset()
        super.onDestroyView()
    }

    // ===========================================================================
    // View Event Handlers
    // ===========================================================================

    private fun onSelectAudioClicked(view: View) {
        applyVisualState(VisualState.AudioMode)
    }

    private fun onSelectTextClicked(view: View) {
        applyVisualState(VisualState.TextMode)
    }

    // ===========================================================================
    // Submit
    // ===========================================================================

    private fun submitText() {
        // Blank input, such as "   ", leaves the sheet open and delivers nothing.
        val v = view ?: return
        val input = v.findViewById<InputFieldWithReactions>(R.id.inputField).text
        if (input.isBlank()) return
        deliverResult(RawUserContent.Text(input))
        dismiss()
    }

    private fun deliverResult(result: RawUserContent) {
        val fm = parentFragmentManager
        // checkNotNull throws IllegalStateException when the fragment was created without a
        // request key, so results always go to a named listener.
        val requestKey = checkNotNull(arguments?.getString(Keys.REQUEST_KEY))

        val results = Bundle()
        results.putJsonValue(Keys.RESULT, result)
        val args = arguments
        // The caller's client data is copied back unchanged, so the listener can match the result
        // to its own context.
        if (args != null) {
            val clientData = args.getBundle(Keys.CLIENT_DATA)
            if (clientData != null) {
                results.putBundle(Keys.CLIENT_DATA, clientData)
            }
        }

        // Only a listener registered on the parent fragment manager with the same request key
        // receives this bundle.
        fm.setFragmentResult(requestKey, results)
    }

    // ===========================================================================
    // Audio Upload
    // ===========================================================================

    private fun uploadAudio(audioContent: AudioContent) {
        // Runs in the view lifecycle scope, so destroying the view cancels the coroutine. The
        // CancellationException check below keeps that case from showing a snackbar.
        viewLifecycleOwner.lifecycleScope.launch {
            applyVisualState(VisualState.Uploading)
            val action = AudioRequests.UploadAudio(audioContent, audioFrom, null)
            store.dispatch(action)

            // audioUuid is null both when the upload throws and when completion yields no uuid. In
            // both cases the sheet returns to the recorded state, so the user can retry.
            val audioUuid = try {
                action.awaitCompletion()?.uuid
            } catch (e: Exception) {
                if (e !is CancellationException) {
                    val v = view
                    if (v != null) {
                        val coordinatorLayout = v.findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
                        Snackbar.make(coordinatorLayout, R.string.audio_upload_failed, Snackbar.LENGTH_SHORT).show()
                    }
                }
                null
            }
            if (audioUuid != null) {
                // The language sent with the audio comes from the device's default locale through
                // primaryLanguage.
                val locale = Locale.getDefault()
                deliverResult(
                    RawUserContent.Audio(
                        audioUuid,
                        "AMR_WB",
                        primaryLanguage(locale),
                        16000
                    )
                )
                dismiss()
            } else {
                applyVisualState(VisualState.AudioRecorded(audioContent))
            }
        }
    }

    // ===========================================================================
    // Setup
    // ===========================================================================

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A hint id of 0 is skipped, and initial text, if any, replaces the field's contents. The
        // toggle buttons are wired here, and starting in TextMode focuses the field and shows the
        // keyboard.
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        if (args != null) {
            val textHintResId = args.getInt(Keys.TEXT_HINT_RES_ID)
            if (textHintResId != 0) {
                view.findViewById<InputFieldWithReactions>(R.id.inputField).setHint(textHintResId)
            }
        }
        arguments?.getString(Keys.TEXT_INPUT)?.let { text ->
            view.findViewById<InputFieldWithReactions>(R.id.inputField).text = text
        }
        view.findViewById<ImageButton>(R.id.selectAudioButton).setOnClickListener { onSelectAudioClicked(it) }
        view.findViewById<ImageButton>(R.id.selectTextButton).setOnClickListener { onSelectTextClicked(it) }
        applyVisualState(VisualState.TextMode)
    }

    /**
     * The same keys serve both the arguments bundle and the result bundle. CLIENT_DATA appears in
     * both.
     */
    private object Keys {
        val REQUEST_KEY = "request_key"
        val TEXT_INPUT = "text_input"
        val TEXT_HINT_RES_ID = "text_hint_res_id"
        // input params
        val AUDIO_FROM = "audio_from"
        val AUDIO_TYPE = "audio_type"
        // result keys
        val RESULT = "result"
        val CLIENT_DATA = "client_data"
    }

    /**
     * The anonymous subclass keeps the generic type RawUserContent available at runtime, so Gson
     * can build the right type despite erasure.
     */
    private class RawUserContentTypeToken : TypeToken<RawUserContent>()
}
