/*
 * Pairs a report's reason string with optional free text.
 */
package com.garvira.android.models

data class Report(
    val reason : String,
    val text : String?
)
