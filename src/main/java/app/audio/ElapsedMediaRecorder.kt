/*
 * Records microphone audio to a cache file while a handler-driven ticker counts seconds and pushes
 * them to a RecordingDisplay. start resets the count and ticks first after one second, resume
 * ticks at once, and pause, stop and release cancel pending ticks.
 */
package app.audio

import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import app.core.AppConfig as AppConf
import java.io.File

/**
 * A [MediaRecorder] that reports the elapsed recording time, in seconds,
 * to a [RecordingDisplay] once per second.
 */
class ElapsedMediaRecorder(val garviraRecorderListener: RecordingDisplay) : MediaRecorder() {
    private val handler = Handler()

    private var elapsedSeconds = 0L

    private val ticker = object : Runnable {
        override fun run() {
            elapsedSeconds++
            garviraRecorderListener.showElapsed(elapsedSeconds)
            // Reposts itself every second until removed.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The file name is fixed, so a new recording replaces the previous file in the same directory.
     */
    val outputPath: String
        get() = File(AppConf.cacheDirectory, "audioFile.mp3").absolutePath

    init {
        setAudioSource(AudioSource.MIC)
        setOutputFormat(OutputFormat.AMR_WB)
        setAudioSamplingRate(16000)
        setAudioEncoder(AudioEncoder.AMR_WB)
        setOutputFile(outputPath)
    }

    fun stopRecording() {
        // Pausing on API 24 and above keeps the recorder resumable; older versions can only stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pause()
        } else {
            stop()
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun pause() {
        super.pause()
        handler.removeCallbacks(ticker)
    }

    override fun release() {
        handler.removeCallbacks(ticker)
        garviraRecorderListener.onRecordingReleased()
        super.release()
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun resume() {
        super.resume()
        // For example, paused at 5 seconds, resume shows 6 immediately.
        handler.post(ticker)
        garviraRecorderListener.onRecordingResumed()
    }

    override fun start() {
        super.start()
        elapsedSeconds = 0
        handler.postDelayed(ticker, 1000)
    }

    override fun stop() {
        super.stop()
        handler.removeCallbacks(ticker)
    }

    companion object
}
