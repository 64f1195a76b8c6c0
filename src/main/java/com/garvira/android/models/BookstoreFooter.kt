/*
 * Holds a footer type string kept private, though it still counts in equality and toString.
 */
package com.garvira.android.models

data class BookstoreFooter(private val type: String)
