/*
 * Lists the report reasons, each pairing a lowercase hyphenated reason string with an Android
 * string resource for its label.
 */
package com.garvira.android.models

import androidx.annotation.StringRes

import com.garvira.android.R

enum class ReportReason(
    val reason : String
) {
    Cyberbullying("cyberbullying"),
    Unrelated("unrelated-content"),
    Inappropriate("inappropriate-link");

    @get:StringRes
    val textResId : Int
        get() = when (this) {
            Cyberbullying -> R.string.report_reason_cyberbullying
            Unrelated -> R.string.report_reason_unrelated
            Inappropriate -> R.string.report_reason_inappropriate
        }
}
