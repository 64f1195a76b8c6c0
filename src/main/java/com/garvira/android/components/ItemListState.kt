/*
 * Tab item list whose callback sits outside the constructor, so it is left out of equals and
 * toString.
 */
package com.garvira.android.components

data class ItemListState<T : Any>(
    val list: List<TabItem<T>>
) {
    var callback: (T) -> Unit = { _ -> }

    override fun toString(): String = "Data(list=$list)"
}
