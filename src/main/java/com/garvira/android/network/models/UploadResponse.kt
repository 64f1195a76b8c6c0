package com.garvira.android.network.models

/**
 * Holds the uuid returned by an upload.
 */
data class UploadResponse(
  val uuid: String,
)
