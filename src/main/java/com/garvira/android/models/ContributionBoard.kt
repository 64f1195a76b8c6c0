package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * userId is read from the JSON key "user".
 */
data class ContributionBoard(@c(value = "user") val userId: String, val contributions: Int)
