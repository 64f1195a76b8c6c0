/*
 * Describes one event as JSON, carrying app, device, time, tracking id, string metadata and
 * numeric metrics. The type field is handled by TypeJsonAdapter, built from every Type value,
 * UNKNOWN and each value's serializedName.
 */
package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Locale

data class EvenfallEvent(
    val app: App,
    val device: Device,
    val time: EpochTimestamp,
    @SerializedName("tracking_id") val trackingId: String,
    val type: Type,
    @SerializedName("event") val name: String,
    val metadata: Map<String, String> = emptyMap(),
    val metrics: Map<String, Number> = emptyMap()
) {
    data class App(val platform: String, val token: String)
    data class Device(val deviceId: String, val deviceModel: String)

    @JsonAdapter(TypeJsonAdapter::class)
    enum class Type {
        ERROR,
        WARNING,
        INFO,
        ANALYTICS,
        UNKNOWN;

        /**
         * Locale.ROOT keeps the result independent of the device language, e.g. INFO becomes
         * "info".
         */
        val serializedName: String
            get() = name.lowercase(Locale.ROOT)
    }

    object TypeJsonAdapter : EnumJsonAdapter<Type>(Type.values(), Type.UNKNOWN, Type::serializedName)
}
