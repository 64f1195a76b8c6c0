/*
 * Keys move between three places: the backward list, whose last item is the nearest earlier word;
 * the current key; and the forward list, whose first item is the next word. No move drops a key,
 * except that navigateTo clears the forward list.
 */
package com.garvira.android.features.dictionary

import com.garvira.android.models.DictionaryKey

/**
 * The back/forward history of the words opened in one dictionary panel. Immutable, so each move
 * returns a new stack; it is saved as JSON with the fragment's state.
 */
data class DictionaryNavigationStack(
    val backwardKeys: List<DictionaryKey.Dictionary> = emptyList(),
    val currentKey: DictionaryKey.Dictionary? = null,
    val forwardKeys: List<DictionaryKey.Dictionary> = emptyList(),
) {
    fun canGoBack(): Boolean = backwardKeys.isNotEmpty()

    fun canGoForward(): Boolean = forwardKeys.isNotEmpty()

    /**
     * Opening a new word keeps the current one behind it and drops the forward history, as a
     * browser does.
     */
    fun navigateTo(key: DictionaryKey.Dictionary): DictionaryNavigationStack =
        DictionaryNavigationStack(
            backwardKeys = currentKey?.let { backwardKeys + it } ?: backwardKeys,
            currentKey = key,
        )

    fun goBack(): DictionaryNavigationStack {
        if (!canGoBack()) return this
        // With backward [a, b], current c and forward [d], goBack gives backward [a], current b
        // and forward [c, d]; goForward on that result restores the first stack.
        return DictionaryNavigationStack(
            backwardKeys = backwardKeys.dropLast(1),
            currentKey = backwardKeys.last(),
            forwardKeys = currentKey?.let { listOf(it) + forwardKeys } ?: forwardKeys,
        )
    }

    fun goForward(): DictionaryNavigationStack {
        if (!canGoForward()) return this
        return DictionaryNavigationStack(
            backwardKeys = currentKey?.let { backwardKeys + it } ?: backwardKeys,
            currentKey = forwardKeys.first(),
            forwardKeys = forwardKeys.drop(1),
        )
    }
}
