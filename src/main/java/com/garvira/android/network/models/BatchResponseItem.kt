/*
 * Models one item of a batch response: an HTTP status, headers, and either a typed body or an
 * Error. The companion builds a Gson TypeAdapter for a given body type. The writer puts whichever
 * of body or error is set under a single "body" key. The reader uses the already-read status to
 * pick which adapter decodes "body", so "status" must come before "body" in the JSON.
 */
package com.garvira.android.network.models

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders

data class BatchResponseItem<T>(val status: Int, val headers: Headers, val body: T?, val error: Error?) {

    companion object {
        fun <T> createTypeAdapter(bodyType: TypeToken<T>, gson: Gson): TypeAdapter<BatchResponseItem<T>> = object : TypeAdapter<BatchResponseItem<T>>() {
            // Headers travel as a flat string-to-string JSON object, and the unchecked cast
            // narrows Gson's Map adapter to that type.
            private val headersAdapter = gson.getAdapter(TypeToken.getParameterized(Map::class.java, String::class.java, String::class.java)) as TypeAdapter<Map<String, String>>
            private val bodyAdapter = gson.getAdapter(bodyType)
            private val errorAdapter = gson.getAdapter(Error::class.java)

            override fun write(out: JsonWriter, value: BatchResponseItem<T>?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                out.beginObject()
                out.name("status").value(value.status.toLong())
                out.name("headers").also {
                    // Only the first value of each header is kept, so a header sent twice comes
                    // back as one entry.
                    headersAdapter.write(it, value.headers.toMultimap().mapValues { it.value.firstOrNull() ?: "" })
                }
                // A non-null body wins over error, and when both are null no "body" key is
                // written.
                if (value.body != null) {
                    out.name("body").also { bodyAdapter.write(it, value.body) }
                } else if (value.error != null) {
                    out.name("body").also { errorAdapter.write(it, value.error) }
                }
                out.endObject()
            }

            override fun read(`in`: JsonReader): BatchResponseItem<T>? {

                if (`in`.peek() == JsonToken.NULL) {
                    `in`.nextNull()
                    return null
                }

                `in`.beginObject()
                var headers: Headers? = null
                var body: T? = null
                var error: Error? = null
                var status: Int? = null
                while (`in`.hasNext()) {
                    val name = `in`.nextName()
                    when(name) {
                        "status" -> status = `in`.nextInt()
                        "headers" -> { headers = headersAdapter.read(`in`)?.toHeaders() }
                        "body" -> {
                            // The status decides whether the body holds the payload or an error
                            when (status) {
                                // A body seen before any status can't be routed, so reading fails
                                // here. For example, a status of 204 read earlier sends "body" to
                                // bodyAdapter, and 404 sends it to errorAdapter.
                                null -> throw IllegalArgumentException("")
                                in 200..299 -> { body = bodyAdapter.read(`in`) }
                                else -> { error = errorAdapter.read(`in`) }
                            }
                        }
                        else -> { `in`.skipValue() }
                    }
                }
                `in`.endObject()
                // A missing "status" key makes requireNotNull throw IllegalArgumentException.
                requireNotNull(status) { "status must not be null!" }
                // An absent "headers" key becomes an empty Headers, never null.
                return BatchResponseItem(status, headers ?: emptyMap<String, String>().toHeaders(), body, error)
            }
        }
    }
}
