/*
 * Records an optional progress value and timestamp, both defaulting to null.
 */
package com.garvira.android.models

data class Ping (
  val progress: Float? = null,
  val at: EpochTimestamp? = null
)
