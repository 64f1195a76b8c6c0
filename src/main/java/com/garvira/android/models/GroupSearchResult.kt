/*
 * A lightweight group entry from search, with its slug, name and optional forms.
 */
package com.garvira.android.models

data class GroupSearchResult(
        val slug: String,
        val name: String,
        val forms: List<String>? = null
)
