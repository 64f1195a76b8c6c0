package channels

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.handleCoroutineException

/**
 * A producer whose Job and channel are one object, so the coroutine's outcome decides how the
 * channel closes.
 */
@PublishedApi
internal class ProducerCoroutine<E>(
    parentContext: CoroutineContext,
    channel: Channel<E>
) : ChannelCoroutine<E>(parentContext, channel, initParentJob = true, active = true), ProducerScope<E> {
    override fun onCancelled(e: Throwable, handled: Boolean) {
        // report the exception only if the channel did not take it and nobody else handled it
        if (!channel.close(e) && !handled) handleCoroutineException(context, e)
    }

    /**
     * Normal completion closes the channel with no cause.
     */
    override fun onCompleted(value: Unit) {
        channel.close()
    }

    override val isActive: Boolean
        get() = super.isActive
}
