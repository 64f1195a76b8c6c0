/*
 * Shows elapsed seconds as formatted time in a replaceable text view, e.g. 75 becomes 01:15; other
 * hooks are empty.
 */
package app.audio

import android.text.format.DateUtils
import android.widget.TextView

open class RecordingDisplay(private var tvRecording: TextView?) {

    fun setTextView(textView: TextView?) {
        this.tvRecording = textView
    }

    fun showElapsed(elapsed: Long) {
        tvRecording?.apply {
            text = DateUtils.formatElapsedTime(elapsed)
        }
    }

    open fun onRecordingReleased() {}
    open fun onRecordingResumed() {}
}
