/*
 * Binds a play/pause button, a seek bar, a time label and a loading spinner to one
 * GarviraMediaPlayer. The player is prepared lazily: the first tap shows the spinner and calls
 * prepareAsync, and the prepared listener then sets the seek bar range, shows the button and
 * starts playback. Later taps toggle between start and pause, while progress ticks from the player
 * move the seek bar and time label. When the player reports its release, the controller drops it
 * and clears the prepared flag.
 */
package app.audio

import android.media.MediaPlayer
import android.text.format.DateUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import app.core.AppComponent
import com.garvira.android.ui.GarviraPlayPauseImageButton

class AudioPlayerController(
    private val playPauseButton: GarviraPlayPauseImageButton,
    private val seekBar: SeekBar,
    private val progressText: TextView,
    private val loadingProgress: ProgressBar,
    private var player: GarviraMediaPlayer?
) : GarviraMediaPlayer.PlaybackListener, AppComponent {

    /**
     * Until the prepared listener sets this flag, seeking is ignored and the play button prepares
     * the player instead of playing.
     */
    private var prepared = false

    private val onPreparedListener = MediaPlayer.OnPreparedListener { player: MediaPlayer ->
        prepared = true
        // The range is the duration in milliseconds, so seek bar progress and seekTo share one
        // unit.
        seekBar.max = player.duration
        loadingProgress.visibility = View.GONE
        playPauseButton.visibility = View.VISIBLE
        playPauseButton.animateToPlayPause()
        val elapsed = DateUtils.formatElapsedTime(0)
        // Example: a duration of 65000 ms becomes 65 s and formats as 01:05, giving 00:00/01:05.
        val duration = DateUtils.formatElapsedTime(player.duration / 1000L)
        progressText.text = "$elapsed/$duration"
        player.start()
    }

    private val onCompletionListener = MediaPlayer.OnCompletionListener { player: MediaPlayer ->
        playPauseButton.animateToPausePlay()
    }

    init {
        progressText.setOnClickListener(::onProgressTextClick)
        seekBar.setOnClickListener(::onSeekBarClick)
        seekBar.progress = 0
        player?.listener = this

        playPauseButton.animateToPausePlay()
        playPauseButton.setOnClickListener(::onPlayPauseClick)

        player?.setOnPreparedListener(onPreparedListener)
        player?.setOnCompletionListener(onCompletionListener)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags seek, and only once the player is prepared, so updates from
                // onProgressUpdate do not feed back into the player.
                if (fromUser && prepared)
                    player?.seekTo(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Ignore.
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Ignore.
            }
        })
    }

    private fun onSeekBarClick(view: View) {

    }

    private fun onProgressTextClick(view: View) {

    }

    private fun onPlayPauseClick(view: View) {
        if (!prepared) {
            loadingProgress.visibility = View.VISIBLE
            playPauseButton.visibility = View.INVISIBLE
            player?.prepareAsync()
            return
        }

        // With a null player the comparison is false, so the else branch runs and every player
        // call is skipped.
        if (player?.isPlaying == false) {
            player?.start()
            playPauseButton.animateToPausePlay()

            eventReporter.logEvent("Play Audio Content")
        } else {
            player?.pause()
            playPauseButton.animateToPlayPause()
        }

        // Starts the button's drawable animation only when the drawable is an Animatable2Compat.
        when (val drawable = playPauseButton.drawable) {
            is Animatable2Compat -> drawable
            else -> null
        }?.start()
    }

    private fun reset() {
        player = null
        prepared = false
    }

    /**
     * After release the player reference is null, so later player calls here are skipped.
     */
    override fun onReleased() = reset()

    override fun onProgressUpdate(position: Int, duration: Int) {
        seekBar.progress = position
        val elapsed = DateUtils.formatElapsedTime(position / 1000L)
        val durationText = DateUtils.formatElapsedTime(duration / 1000L)
        progressText.text = "$elapsed / $durationText"
    }
}
