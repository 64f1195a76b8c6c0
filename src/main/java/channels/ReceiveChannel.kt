package channels

import java.util.concurrent.CancellationException

/**
 * Read side of a channel, whose elements can be iterated, received or cancelled.
 */
interface ReceiveChannel<out E> {

    fun iterator(): ChannelIterator<E>

    suspend fun receiveCatching(): ChannelResult<E>

    /**
     * Cancels reception of remaining elements from this channel with an optional [cause].
     */
    fun cancel(cause: CancellationException? =  null)

    fun isEmpty(): Boolean
}
