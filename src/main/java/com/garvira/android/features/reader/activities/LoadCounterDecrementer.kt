package com.garvira.android.features.reader.activities

/**
 * Decrements the reader load counter whether the load succeeded or failed.
 */
internal class LoadCounterDecrementer(activity: ReaderActivity) : (Throwable?) -> Unit {
    // The counter that the load raised, held from the start of the load.
    private val loadCounter = activity.loadCounter

    override operator fun invoke(error: Throwable?) {
        loadCounter.decrement()
    }
}
