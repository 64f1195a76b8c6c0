/*
 * Data holder for an optional source string, null by default.
 */
package com.garvira.android.models

data class Article(
        val source: String? = null
)
