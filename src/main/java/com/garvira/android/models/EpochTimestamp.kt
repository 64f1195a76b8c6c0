/*
 * Holds a point in time as fractional seconds since the Unix epoch and converts it to
 * milliseconds, Date and relative-time text. The class-level JsonAdapter annotation sends every
 * Gson read and write through the nested TypeAdapter, which stores the timestamp as a bare JSON
 * number.
 */
package com.garvira.android.models

import android.text.format.DateUtils
import com.garvira.android.extensions.appContext
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.Serializable
import java.util.Date
import kotlin.math.roundToLong
import com.garvira.android.R

@com.google.gson.annotations.JsonAdapter(EpochTimestamp.JsonAdapter::class)
data class EpochTimestamp(val seconds: Double) : Comparable<EpochTimestamp>, Serializable {

    /**
     * A NaN value is neither less than nor equal to anything here, so it always compares as
     * greater.
     */
    override fun compareTo(other: EpochTimestamp): Int = when {
        seconds < other.seconds -> -1
        seconds == other.seconds -> 0
        else -> 1
    }

    companion object {
        val now: EpochTimestamp
            get() = EpochTimestamp(System.currentTimeMillis() / 1000.0)

        fun fromMilliseconds(milliseconds: Long): EpochTimestamp =
            EpochTimestamp(milliseconds / 1000.0)
    }

    /**
     * Rounds to the nearest millisecond, e.g. 1.2506 s gives 1251 ms.
     */
    val milliseconds: Long
        get() = (seconds * 1000.0).roundToLong()

    val date: Date
        get() = Date(milliseconds)

    val elapsedTimeString: CharSequence
        get() {
            val nowSeconds = System.currentTimeMillis() / 1000.0
            val secondsElapsed = nowSeconds - seconds

            // Anything under a minute, including future times where the elapsed value is negative,
            // shows the "just now" string.
            return if (secondsElapsed < 60.0) {
                appContext.resources.getString(R.string.just_now)
            } else {
                DateUtils.getRelativeTimeSpanString(milliseconds)
            }
        }

    fun plusSeconds(seconds: Double): EpochTimestamp = EpochTimestamp(this.seconds + seconds)
    fun plusSeconds(seconds: Long): EpochTimestamp = plusSeconds(seconds.toDouble())
    fun plusHours(hours: Double): EpochTimestamp = EpochTimestamp(seconds + hours * 60 * 60)
    fun plusDays(days: Double): EpochTimestamp = EpochTimestamp(seconds + days * 86400)

    class JsonAdapter : TypeAdapter<EpochTimestamp>() {
        override fun write(writer: JsonWriter, timestamp: EpochTimestamp?) {
            if (timestamp == null) writer.nullValue()
            else writer.value(timestamp.seconds)
        }

        // A JSON null must be consumed with nextNull before returning, or the reader stays on that
        // token.
        override fun read(reader: JsonReader): EpochTimestamp? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }

            return EpochTimestamp(reader.nextDouble())
        }
    }
}
