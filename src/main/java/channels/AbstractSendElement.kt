package channels

import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Symbol

/**
 * Base for queued send elements, each a node of a lock-free linked list.
 */
abstract class AbstractSendElement<in E : Any> : LockFreeLinkedListNode(), SendElement<E> {

    /**
     * Returns the function to call for an undelivered [element], or `null` when there is none.
     **/
    open fun undeliveredHandler(element: E): ((Throwable) -> Unit)? = null

    /**
     * Resumes this [SendElement] with the specified [Closed].
     **/
    abstract fun resumeClosed(closed: Closed<*>)

    /**
     * Sends of this kind always report OK.
     */
    override fun getSendResult(): Symbol = OK
}
