/*
 * Request body for posting a read-aloud; SerializedName makes Gson use the keys end_quote, session
 * and language_code instead of the Kotlin names.
 */
package com.garvira.android.network.models

import com.garvira.android.models.EpochTimestamp
import com.google.gson.annotations.SerializedName

data class ReadAloudPostBody(
  val content: Content,
  @SerializedName("end_quote") val endQuoteId: String,
  @SerializedName("session") val sessionId: String?,
  val title: String,
  val created: EpochTimestamp,
  val acl: Map<String, Any?>?,
) {

  /**
   * Sent as the nested content object.
   */
  data class Content(
    @SerializedName("language_code") val languageCode: String?,
    val value: String,
  )

}
