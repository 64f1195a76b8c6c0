/*
 * Gson reads the JSON id key into readAloudId.
 */
package com.garvira.android.network.models

import com.google.gson.annotations.SerializedName

data class ReadAloudPostResponse(
  @SerializedName("id") val readAloudId: String,
)
