package com.garvira.android.models

import u7.c

/**
 * Field arrives under the wire name "academie" and may be absent.
 */
data class OpenData (
  @c("academie") val academy: String?
)
