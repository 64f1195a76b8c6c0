/*
 * Contract for a pending sender that reports its send result and resumes or completes with a
 * value.
 */
package channels

import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Symbol

interface SendElement<in E : Any> {

    fun getSendResult(): Any?

    fun completeSend(value: E)

    fun tryResume(value: E, otherOp: LockFreeLinkedListNode.PrepareOp?): Symbol?
}
