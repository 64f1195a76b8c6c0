/*
 * Every field has a default, so callers pass only what they need; publish defaults to true.
 */
package com.garvira.android.network.models

import com.garvira.android.models.RawUserContent

data class ReviewBody(
  val rating: Int? = null,
  val title: String? = null,
  val content: RawUserContent.Text? = null,
  val reactions: List<String> = emptyList(),
  val publish: Boolean = true,
)
