/*
 * Wraps a result with an id, and equality and hashing use the id only.
 */
package com.garvira.android.models

data class SearchResultItem<T>(
    val id: String,
    val result: T
) {
    override fun equals(other: Any?): Boolean {
        return id == (other as SearchResultItem<*>).id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
