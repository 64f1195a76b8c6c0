/*
 * Groups a max and a last Ping, either of which may be absent.
 */
package com.garvira.android.models

data class Pings (
  val max: Ping? = null,
  val last: Ping? = null
)
