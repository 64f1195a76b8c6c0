package com.garvira.android.models

import kotlin.text.StringsKt as m_2

data class UserName(val first: String, val last: String? = null) {
    // The last name is only appended when it is present and not blank
    override fun toString() =
        last?.let { if (!m_2.q(it)) "$first $it" else first } ?: first
}
