/*
 * Keeps authors keyed by string, plus paged lists of strings per key.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.Author
import org.rekotlin.StateType

data class AuthorsState(
    val authors: Map<String, Author> = emptyMap(),
    val authorForms: Map<String, PagedData<String>> = emptyMap()
) : StateType
