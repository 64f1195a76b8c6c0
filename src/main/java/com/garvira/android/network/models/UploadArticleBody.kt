package com.garvira.android.network.models

/**
 * Sends an article url as the body's only field.
 */
data class UploadArticleBody(
  val url: String,
)
