/*
 * Runs each command on the main thread: at once when the caller is already on it, otherwise posted
 * to the main looper's queue.
 */
package com.garvira.android.extensions

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object MainThreadExecutor : Executor {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun execute(command: Runnable) {
        when (Looper.myLooper()) {
            Looper.getMainLooper() -> command.run()
            else -> mainHandler.post(command)
        }
    }
}
