/*
 * Chains put calls into an insertion-ordered map, then converts the map to a Gson JsonObject.
 */
package com.garvira.android.network.models

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

class RequestBodyBuilder {

  private val params = linkedMapOf<String, Any?>()

  fun put(key: String, value: Any?): RequestBodyBuilder {
    params[key] = value
    return this
  }

  fun putAll(values: Map<String, Any?>): RequestBodyBuilder {
    params.putAll(values)
    return this
  }

  /**
   * serializeNulls keeps null-valued keys as JSON null instead of dropping them.
   */
  fun toJsonObject(): JsonObject =
    GsonBuilder().serializeNulls().create().toJsonTree(params).asJsonObject

}
