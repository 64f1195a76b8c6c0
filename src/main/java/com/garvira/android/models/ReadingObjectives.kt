/*
 * An optional reading goal in pages, which is null when no goal is set.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class ReadingObjectives (@SerializedName("pages") val pageCount: Int? = null)
