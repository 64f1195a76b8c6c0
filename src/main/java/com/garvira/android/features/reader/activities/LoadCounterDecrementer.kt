package com.garvira.android.features.reader.activities

/**
 * Decrements the reader load counter whether the load succeeded or failed.
 */
internal class LoadCounterDecrementer(private val activity: ReaderActivity) : (Throwable?) -> Unit {
    override operator fun invoke(error: Throwable?) {
        activity.readerController.decrement()
    }
}
