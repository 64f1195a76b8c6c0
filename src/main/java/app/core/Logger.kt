/*
 * Sends formatted log lines to two places: the Crashlytics log, through getLogger, and Timber with
 * the given priority and throwable. Every helper in the companion goes through write, which
 * formats the message only when arguments are given.
 */
package app.core

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

interface Logger {
    fun log(line: String)

    companion object LoggerHolder {
        // The only Logger implementation. getLogger returns it, and it appends each line to the
        // Crashlytics log.
        private val CRASHLYTICS_LOGGER = object : Logger {
            override fun log(line: String) {
                FirebaseCrashlytics.getInstance().log(line)
            }
        }

        fun getLogger(): Logger {
            return CRASHLYTICS_LOGGER
        }

        // The app's log calls: each line goes to the Crashlytics breadcrumbs and to Timber.
        fun log(message: String, vararg args: Any?) = write(android.util.Log.DEBUG, null, message, args)
        fun debug(message: String, vararg args: Any?) = write(android.util.Log.DEBUG, null, message, args)
        fun i(message: String, vararg args: Any?) = write(android.util.Log.INFO, null, message, args)
        fun info(message: String, vararg args: Any?) = write(android.util.Log.INFO, null, message, args)
        infix fun info(message: String) = write(android.util.Log.INFO, null, message, emptyArray())
        fun warn(t: Throwable?, message: String, vararg args: Any?) = write(android.util.Log.WARN, t, message, args)
        fun error(message: String, vararg args: Any?) = write(android.util.Log.ERROR, null, message, args)
        fun error(t: Throwable?, message: String, vararg args: Any?) = write(android.util.Log.ERROR, t, message, args)

        private fun write(priority: Int, t: Throwable?, message: String, args: Array<out Any?>) {
            // With no args, the message is used as is and a literal % is not parsed. With args,
            // String.format applies: ("%d items", 3) gives "3 items", and a pattern that does not
            // match its args throws.
            val line = if (args.isEmpty()) message else message.format(*args)
            getLogger().log(line)
            // The finished line goes in as the argument to a fixed %s pattern, so Timber does not
            // format it again. The throwable goes to Timber only, never to Crashlytics.
            Timber.log(priority, t, "%s", line)
        }
    }
}
