package app.core

import com.google.firebase.crashlytics.FirebaseCrashlytics

interface Logger {
    fun log(line: String)

    companion object LoggerHolder {
        // All log lines go to Crashlytics breadcrumbs; getLogger always returns this one instance.
        private val CRASHLYTICS_LOGGER = object : Logger {
            override fun log(line: String) {
                FirebaseCrashlytics.getInstance().log(line)
            }
        }

        fun getLogger(): Logger {
            return CRASHLYTICS_LOGGER
        }
    }
}
