package com.garvira.android.models

import kotlin.text.isBlank

data class UserName(val first: String, val last: String? = null) {
    // The last name is only appended when it is present and not blank
    override fun toString() =
        last?.let { if (!it.isBlank()) "$first $it" else first } ?: first
}
