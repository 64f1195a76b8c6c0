/*
 * Builds producer coroutines: produce wraps a new channel in a ProducerCoroutine that is both the
 * block's receiver and the returned ReceiveChannel, and awaitClose lets such a block suspend until
 * its channel closes.
 */
package channels

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.resume

suspend fun ProducerScope<*>.awaitClose(block: () -> Unit) {
    // Only the coroutine whose Job is this same scope object may call it; any other caller gets an
    // IllegalStateException from check.
    check(kotlin.coroutines.coroutineContext[Job] === this) { "awaitClose() can only be invoked from the producer context" }
    try {
        suspendCancellableCoroutine<Unit> { cont ->
            invokeOnClose {
                cont.resume(Unit)
            }
        }
    } finally {
        // Runs whether the wait ends through the close callback or through cancellation, so the
        // cleanup block is not skipped.
        block.invoke()
    }
}

public fun <E> CoroutineScope.produce(
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = 0,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    onCompletion: ((Throwable?) -> Unit)? = null,
    block: suspend ProducerScope<E>.() -> Unit
): ReceiveChannel<E> {
    val channel = Channel<E>(capacity, onBufferOverflow)
    val newContext = newCoroutineContext(context)
    val coroutine = ProducerCoroutine(newContext, channel)
    if (onCompletion != null) coroutine.invokeOnCompletion(handler = onCompletion)

    coroutine.start(start, coroutine, block)
    return coroutine
}
