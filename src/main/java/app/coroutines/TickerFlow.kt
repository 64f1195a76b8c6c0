package app.coroutines

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Emits Unit every [period] ms, after waiting [initialDelay] ms when it is positive.
fun tickerFlow(period: Long, initialDelay: Long): Flow<Unit> = flow {
    // A zero or negative delay skips the wait, so the first tick is emitted immediately.
    if (initialDelay > 0) delay(initialDelay)
    while (true) {
        emit(kotlin.Unit)
        delay(period)
    }
}
