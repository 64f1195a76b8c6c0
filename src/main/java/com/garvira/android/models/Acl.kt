/*
 * Models who may see a piece of content as a sealed family of access entries, each tagged by a
 * JSON "type" string. Every variant reports its current privacy value, the values offered for
 * switching, an optional owner id and a Vignette describing how the setting is shown. Gson reads
 * and writes entries through the nested adapter, which picks the variant from "type" and yields
 * Unknown for any tag it does not list. Variants that override withPrivacyValue return a changed
 * copy; the base version throws.
 */
package com.garvira.android.models

import app.core.AppConfig
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.annotations.Expose
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException

/**
 * Gson serializes any field declared as Acl through the nested adapter, so the concrete variant is
 * chosen from the JSON tag.
 */
@JsonAdapter(Acl.JsonAdapter::class)
sealed class Acl(
    val type: String,
    open var can: Can? = null,
    open val readingGroupIds: List<String>? = null,
    open val courseId: String? = null,
    open val schoolId: String? = null
) {
    /**
     * Only Unknown allows null here; every other variant requires a value in its constructor.
     */
    abstract val value: PrivacyValue?
    open val ownerId: String?
        get() = null
    /**
     * ReadingGroup, ReadingGroupUser, Course and School replace this app-wide list with fixed
     * pairs of choices.
     */
    open val allowedValues: List<PrivacyValue>
        get() = AppConfig.educationProduct.allowedPrivacyValues

    abstract val vignette: Vignette

    data class Unknown(override val value: PrivacyValue? = null) : Acl("unknown") {
        override val vignette: Vignette
            get() = Vignette.Unknown
    }

    data class User(override val value: PrivacyValue, @SerializedName("user") val userId: String? = null, @Expose @SerializedName("reading_groups") override val readingGroupIds: List<String>? = null)
        : Acl("user") {

        override val ownerId: String?
            get() {
                return userId
            }

        override val vignette: Vignette
            get() = Vignette.Value(value)

        /**
         * Can is a base-class property outside the data constructor, so copy resets it to null;
         * also restores it. For example, Can(edit = true) survives changing ME to EVERYBODY.
         */
        override fun withPrivacyValue(privacyValue: PrivacyValue): Acl = copy(value = privacyValue).also { it.can = can }
    }

    data class ReadingGroup(override val value: PrivacyValue, @SerializedName("reading_group") val readingGroupId: String)
        : Acl("reading-group") {
        override val allowedValues: List<PrivacyValue>
            get() = listOf(PrivacyValue.GROUP, PrivacyValue.EVERYBODY)
        override val readingGroupIds: List<String>
            get() = listOf(readingGroupId)

        /**
         * A GROUP value names the group in the vignette; any other value, such as EVERYBODY, shows
         * as a plain Value.
         */
        override val vignette: Vignette
            get() = if (value == PrivacyValue.GROUP) Vignette.ReadingGroup(
                value,
                readingGroupId
            ) else Vignette.Value(value)
    }

    data class ReadingGroupUser(
        override val value: PrivacyValue,
        @SerializedName("reading_group") val readingGroupId: String,
        @SerializedName("user") var userId: String
    ) : Acl("reading-group-user") {

        override val allowedValues: List<PrivacyValue>
            get() = listOf(PrivacyValue.GROUP, PrivacyValue.EVERYBODY)
        override val ownerId: String?
            get() = userId
        override val readingGroupIds: List<String>
            get() = listOf(readingGroupId)

        override val vignette: Vignette
            get() = if (value == PrivacyValue.GROUP) Vignette.ReadingGroup(
                value,
                readingGroupId
            ) else Vignette.Value(value)

        override fun withPrivacyValue(privacyValue: PrivacyValue): Acl = copy(value = privacyValue)
    }

    data class Course(
        override val value: PrivacyValue,
        @SerializedName("user") val userId: String,
        @SerializedName("course") override val courseId: String
    ) : Acl("education-course") {

        override val allowedValues: List<PrivacyValue>
            get() = listOf(PrivacyValue.COURSE, PrivacyValue.ME)
        override val ownerId: String?
            get() = userId
        /**
         * Only a COURSE value carries the course id into the vignette; ME falls back to a plain
         * Value.
         */
        override val vignette: Vignette
            get() = if (value == PrivacyValue.COURSE) Vignette.Course(
                value,
                courseId
            ) else Vignette.Value(value)

        override fun withPrivacyValue(privacyValue: PrivacyValue): Acl = copy(value = privacyValue)

    }

    data class School(
        override val value: PrivacyValue,
        @SerializedName("user") val userId: String,
        @SerializedName("school") override val schoolId: String
    ) : Acl("education-school") {

        override val allowedValues: List<PrivacyValue>
            get() = listOf(PrivacyValue.SCHOOL, PrivacyValue.ME)
        override val ownerId: String?
            get() = userId
        /**
         * Only a SCHOOL value carries the school id; ME falls back to a plain Value.
         */
        override val vignette: Vignette
            get() = if (value == PrivacyValue.SCHOOL) Vignette.School(
                value,
                schoolId
            ) else Vignette.Value(value)

        override fun withPrivacyValue(privacyValue: PrivacyValue): Acl = copy(value = privacyValue)

    }

    // Only subclasses that allow changing the privacy value override this
    open fun withPrivacyValue(privacyValue: PrivacyValue): Acl { throw IllegalStateException() }

    /**
     * Both permissions default to false when absent.
     */
    data class Can(val edit: Boolean = false, val delete: Boolean = false)

    /**
     * Display form of an entry's privacy, holding a group, course or school id only when the value
     * refers to one.
     */
    sealed class Vignette {
        abstract val privacyValue: PrivacyValue
        data class Value(override val privacyValue: PrivacyValue): Vignette()
        data class ReadingGroup(override val privacyValue: PrivacyValue, val readingGroupId: String)
            : Vignette()
        data class Course(override val privacyValue: PrivacyValue, val courseId: String)
            : Vignette()
        data class School(override val privacyValue: PrivacyValue, val schoolId: String)
            : Vignette()
        /**
         * Unknown entries always report PrivacyValue.UNKNOWN, so display code gets a value even
         * when the entry has none.
         */
        object Unknown: Vignette() {
            override val privacyValue: PrivacyValue
                get() = PrivacyValue.UNKNOWN
        }
    }

    class JsonAdapter : TypeAdapter<Acl?>() {
        override fun read(reader: JsonReader): Acl?{

            // A non-object element such as an array makes asJsonObject throw
            // IllegalStateException, which is rethrown as MalformedJsonException so callers see a
            // single parse-error type.
            val jsonObj = try {
                JsonParser().parse(reader)?.asJsonObject
            } catch (e: IllegalStateException) {
                throw MalformedJsonException(e)
            } ?: return null
            return when (try {
                // A "type" that is not a primitive, such as a nested object, also becomes
                // MalformedJsonException. Both "user" and "education-user" map to User. Any other
                // tag yields Unknown with a null value and drops the remaining fields.
                jsonObj["type"].asJsonPrimitive.asString
            } catch (e: IllegalStateException) {
                throw MalformedJsonException(e)
            }) {
                "user", "education-user" -> Gson().fromJson(jsonObj, User::class.java)
                "reading-group" -> Gson().fromJson(jsonObj, ReadingGroup::class.java)
                "reading-group-user" -> Gson().fromJson(jsonObj, ReadingGroupUser::class.java)
                "education-course" -> Gson().fromJson(jsonObj, Course::class.java)
                "education-school" -> Gson().fromJson(jsonObj, School::class.java)
                else -> Unknown()
            }
        }

        /**
         * Serializing by runtime class writes the variant's own fields. Gson reflection also
         * includes base fields such as type, so the output keeps the tag that read dispatches on.
         */
        override fun write(writer: JsonWriter, value: Acl?) {
            if (value == null)
                writer.nullValue()
            else
                Gson()
                    .toJson(value, value.javaClass, writer)
        }

    }
}
