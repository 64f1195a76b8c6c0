/*
 * Wraps MediaPlayer with a data source set at construction and a 100 ms Handler ticker that
 * reports position and duration to the listener while playing. Either prepare call starts the
 * ticker. Release stops the ticker and notifies the listener before releasing the player.
 */
package app.audio

import android.media.MediaPlayer
import android.os.Handler

class GarviraMediaPlayer(dataSource: String) : MediaPlayer() {

    private val handler = Handler()

    var listener: PlaybackListener? = null

    private val progressTicker: Runnable = object : Runnable {
        override fun run() {
            if (isPlaying)
                listener?.onProgressUpdate(currentPosition, duration)

            handler.postDelayed(this, 100L)
        }
    }

    init {
        setDataSource(dataSource)
    }

    override fun prepare() {
        super.prepare()
        handler.post(progressTicker)
    }

    override fun prepareAsync() {
        super.prepareAsync()
        handler.post(progressTicker)
    }

    override fun release() {
        handler.removeCallbacks(progressTicker)
        listener?.onReleased()
        super.release()
    }

    interface PlaybackListener {

        fun onReleased()

        fun onProgressUpdate(position: Int, duration: Int)
    }
}
