/*
 * Passes Koin log messages at or above the configured level to Logcat under the "[Koin]" tag.
 */
package app.logging

import android.util.Log
import org.koin.core.logger.Level
import org.koin.core.logger.Logger

/**
 * Android implementation of Koin's logger.
 *
 * This logs to the Android log.
 */
class AndroidLogger(level: Level) : Logger(level) {
    override fun log(level: Level, msg: String) {
        // Relies on Level's declaration order: a message passes only if its level is not below the
        // threshold.
        if (this.level <= level) {
            logToLogcat(level, msg)
        }
    }

    private fun logToLogcat(level: Level, msg: String) {
        // Levels other than DEBUG, INFO and ERROR are dropped.
        when (level) {
            Level.DEBUG -> Log.d(TAG, msg)
            Level.INFO -> Log.i(TAG, msg)
            Level.ERROR -> Log.e(TAG, msg)
            else -> {}
        }
    }

    companion object {
        private const val TAG = "[Koin]"
    }
}
