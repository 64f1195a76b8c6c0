/*
 * A coroutine scope that is also the send side of its channel.
 */
package channels

import kotlinx.coroutines.CoroutineScope

public interface ProducerScope<in E> : CoroutineScope, SendChannel<E>
