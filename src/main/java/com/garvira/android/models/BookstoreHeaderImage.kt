/*
 * Pairs a header image string with its boolean show flag.
 */
package com.garvira.android.models

data class BookstoreHeaderImage(val value: String, val show: Boolean)
