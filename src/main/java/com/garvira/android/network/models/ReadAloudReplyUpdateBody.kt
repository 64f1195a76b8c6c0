/*
 * Body for updating a reply that carries only its new content.
 */
package com.garvira.android.network.models

import com.garvira.android.models.RawUserContent

data class ReadAloudReplyUpdateBody(
  val content: RawUserContent,
)
