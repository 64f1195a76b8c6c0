/*
 * Holds two control sets in one layout: playback controls run by an AudioPlayerController around a
 * GarviraMediaPlayer, and record controls whose button starts and stops an ElapsedMediaRecorder.
 * Once a recording is stopped, save and cancel buttons appear. Every bind goes through play, which
 * releases the previous player and shows the playback controls; setRecordListener instead resets
 * the view and shows the record controls. The player, recorder and isRecording are shared by all
 * these paths.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import app.audio.AudioPlayerController
import app.audio.ElapsedMediaRecorder
import app.audio.GarviraMediaPlayer
import app.audio.RecordingDisplay
import app.core.Logger
import com.garvira.android.R
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.models.AudioContent
import com.garvira.android.models.ReadAloud
import com.garvira.android.models.UserContent
import java.io.IOException

/**
 * Plays one audio (a recorded file, a user's audio content or a read-aloud) with play/pause, seek
 * bar and time; or, once given a [RecordListener], records one: record, stop, then send or cancel.
 */
class AudioView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Receives the recording: the file when it is sent, or the cancel.
     */
    interface RecordListener {
        fun onRecordSaved(fileName: String)
        fun cancel()
    }

    private var player: GarviraMediaPlayer? = null
    private var recorder: ElapsedMediaRecorder? = null
    private var recordListener: RecordListener? = null
    /**
     * True only from a successful start until the next stop, save, cancel or reset; reset relies
     * on it to release a recorder that is still recording.
     */
    private var isRecording = false

    init {
        View.inflate(context, R.layout.view_audio, this)
        findViewById<ImageButton>(R.id.audio_record_button).setOnClickListener { toggleRecording() }
        findViewById<ImageButton>(R.id.audio_save_button).setOnClickListener { saveRecording() }
        findViewById<ImageButton>(R.id.audio_cancel_button).setOnClickListener { cancelRecording() }
    }

    fun bindUserAudio(content: UserContent.Audio) = play(content.url)

    fun bindReadAloud(content: ReadAloud.Content) = play(content.url)

    /**
     * Plays the recorded file of [content]; one without a file plays the recorder's output, if a
     * recorder was handed in, else the view is reset.
     */
    fun bindContent(content: AudioContent?) {
        // A content's own filename always wins. For example, null content after a recording plays
        // that recording's output path, and with no recorder the view resets.
        val source = content?.filename ?: recorder?.outputPath
        if (source != null) play(source) else reset()
    }

    fun setRecorder(recorder: ElapsedMediaRecorder?) {
        this.recorder = recorder
    }

    /**
     * Switches to recording; the recording of the given [type] goes to [listener].
     */
    fun setRecordListener(listener: RecordListener, @Suppress("UNUSED_PARAMETER") type: AudioRequests.Type?) {
        // Resetting first releases any player and clears the previous listener before the new one
        // is set.
        reset()
        recordListener = listener
        showRecordControls(true)
    }

    fun pausePlayback() {
        val current = player ?: return
        if (current.isPlaying) {
            current.pause()
            findViewById<GarviraPlayPauseImageButton>(R.id.audio_play_pause).animateToPlayPause()
        }
    }

    /**
     * Releases the player and any recording in progress, and goes back to playback controls.
     */
    fun reset() {
        player?.release()
        player = null
        // A stopped recorder is kept, so save, cancel or bindContent can still use its file.
        if (isRecording) recorder?.release()
        isRecording = false
        recordListener = null
        findViewById<TextView>(R.id.audio_progress_text).text = ""
        findViewById<TextView>(R.id.audio_record_elapsed).text = ""
        showRecordControls(false)
    }

    private fun play(source: String) {
        // The old player is released before the new one is made, so only one plays at a time.
        player?.release()
        showRecordControls(false)
        player = GarviraMediaPlayer(source).also {
            // The controller is wired to the views and the player but not kept; only the player is
            // stored.
            AudioPlayerController(
                findViewById(R.id.audio_play_pause),
                findViewById(R.id.audio_seek_bar),
                findViewById(R.id.audio_progress_text),
                findViewById(R.id.audio_loading),
                it
            )
        }
    }

    private fun toggleRecording() {
        val current = recorder
        // Stop branch: the recorder is kept so that save can finish it or cancel can release it.
        if (isRecording && current != null) {
            current.stopRecording()
            isRecording = false
            showSendActions(true)
        } else {
            // A visible save button means an earlier recording is still waiting for save or
            // cancel; it is released before a new recorder replaces it.
            if (findViewById<View>(R.id.audio_save_button).visibility == View.VISIBLE) current?.release()
            val display = RecordingDisplay(findViewById(R.id.audio_record_elapsed))
            recorder = ElapsedMediaRecorder(display).also {
                try {
                    it.prepare()
                } catch (e: IOException) {
                    // A prepare failure is logged and the recorder is released without starting.
                    Logger.error("prepare() failed")
                    it.release()
                    recorder = null
                    return
                }
                it.start()
            }
            isRecording = true
            showSendActions(false)
        }
    }

    private fun saveRecording() {
        val current = recorder ?: return
        // stopRecording only pauses on newer devices; stop finishes the file before it is sent.
        current.stop()
        current.release()
        isRecording = false
        showSendActions(false)
        // The path is handed over after release, once the recorder has let go of the file.
        recordListener?.onRecordSaved(current.outputPath)
    }

    private fun cancelRecording() {
        // The reference stays set after release; the next start replaces it with a new recorder.
        recorder?.release()
        isRecording = false
        showSendActions(false)
        findViewById<TextView>(R.id.audio_record_elapsed).text = ""
        recordListener?.cancel()
    }

    private fun showRecordControls(recording: Boolean) {
        // The two control sets are exclusive, and leaving record mode also hides save and cancel.
        findViewById<View>(R.id.audio_record_controls).visibility = if (recording) View.VISIBLE else View.GONE
        findViewById<View>(R.id.audio_player_controls).visibility = if (recording) View.GONE else View.VISIBLE
        if (!recording) showSendActions(false)
    }

    private fun showSendActions(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.audio_save_button).visibility = visibility
        findViewById<View>(R.id.audio_cancel_button).visibility = visibility
    }
}
