/*
 * Gson maps the JSON id key onto readAloudReplyId.
 */
package com.garvira.android.network.models

import com.google.gson.annotations.SerializedName

data class ReadAloudReplyPostResponse(
  @SerializedName("id") val readAloudReplyId: String,
)
