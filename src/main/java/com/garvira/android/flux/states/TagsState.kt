/*
 * Rekotlin state mapping string keys to string lists; empty by default.
 */
package com.garvira.android.flux.states

import org.rekotlin.StateType

data class TagsState(
        val tags: Map<String, List<String>> = emptyMap()
) : StateType
