/*
 * Pairs a header description string with its boolean show flag.
 */
package com.garvira.android.models

data class BookstoreHeaderDescription(val value: String, val show: Boolean)
