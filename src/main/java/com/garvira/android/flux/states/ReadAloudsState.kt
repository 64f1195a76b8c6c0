/*
 * Normalized state: read-alouds and replies are each stored once by id, while paged lists hold
 * only ids, grouped per form key or per read-aloud id.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.ReadAloud
import com.garvira.android.models.ReadAloudReply
import com.garvira.android.models.ReadAloudSortKey
import com.garvira.android.models.ReadingContext
import org.rekotlin.StateType

data class ReadAloudsState(
        val byId: Map<String, ReadAloud> = mapOf(),
        val forForm: Map<FormKey, PagedData<String>> = mapOf(),

        val repliesById: Map<String, ReadAloudReply> = mapOf(),
        val repliesForReadAloud: Map<String, PagedData<String>> = mapOf()
): StateType {
    /**
     * Data-class equality means equal form, context and sort triples share one paged entry.
     */
    data class FormKey(
            val formId: String,
            val readingContext: ReadingContext,
            val sortKey: ReadAloudSortKey
    )
}
