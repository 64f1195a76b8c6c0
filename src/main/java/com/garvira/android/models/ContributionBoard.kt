/*
 * Pairs a user id, read from "user", with a contribution count.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class ContributionBoard(@SerializedName(value = "user") val userId: String, val contributions: Int)
