/*
 * Describes where a list of reader user ids comes from; each source resolves its ids from app
 * state and returns null when the state holds no entry.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState

sealed class ReadersSource {
  abstract fun resolveReaders(state: AppState): List<String>?

  data class BookReaders(
    val formId: String,
    val excludedUserIds: List<String> = emptyList(),
    val limit: Int = 10,
    val prependProfileIds: List<String> = emptyList(),
  ) : ReadersSource() {
    // Example: readers [a, b, c], excluded [b], prepend [c], limit 1 gives [c]; sortedBy is
    // stable, so the other readers keep their order.
    override fun resolveReaders(state: AppState): List<String>? = state.forms.readers[formId]
      ?.filter { it !in excludedUserIds }
      // The given profiles (the signed-in user) come first among the readers.
      ?.sortedBy { it !in prependProfileIds }
      ?.take(limit)
  }
}
