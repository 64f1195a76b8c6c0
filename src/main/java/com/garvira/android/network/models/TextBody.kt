package com.garvira.android.network.models

import com.garvira.android.models.RawUserContent

/**
 * Wraps text content as the body's only field.
 */
data class TextBody(
  val content: RawUserContent.Text,
)
