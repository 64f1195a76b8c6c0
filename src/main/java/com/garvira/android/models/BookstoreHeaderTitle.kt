/*
 * Pairs a header title string with a flag saying whether to show it.
 */
package com.garvira.android.models

data class BookstoreHeaderTitle(val value: String, val show: Boolean)
