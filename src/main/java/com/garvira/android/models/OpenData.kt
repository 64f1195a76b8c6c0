package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * Field arrives under the wire name "academie" and may be absent.
 */
data class OpenData (
  @c("academie") val academy: String?
)
