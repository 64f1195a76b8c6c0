package com.garvira.android.network.models

/**
 * Wraps one title string as the only field of the body.
 */
data class TitleBody(
  val title: String,
)
