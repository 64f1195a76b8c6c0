/*
 * Body for posting a reply; sessionId defaults to null, so callers may omit it, and Gson sends it
 * under session.
 */
package com.garvira.android.network.models

import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.RawUserContent
import com.google.gson.annotations.SerializedName

data class ReadAloudReplyPostBody(
  val content: RawUserContent,
  val created: EpochTimestamp,
  @SerializedName("session") val sessionId: String? = null,
)
