/*
 * Describes a course that Gson reads from JSON, with renamed keys for the id lists and image
 * links. Two computed properties give fixed default links when the cover or image is null. Kind
 * reads its JSON through EnumJsonAdapter and gives a label for analytics. Sort turns a sort choice
 * into a key string.
 */
package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter
import com.google.gson.annotations.JsonAdapter as GsonJsonAdapter
import com.google.gson.annotations.SerializedName

data class Course(
    val id: String,
    val name: String,
    val slug: String,
    @SerializedName(value = "students") val studentIds: List<String>? = null,
    @SerializedName(value = "forms") val formIds: List<String>? = null,
    @SerializedName(value = "teachers") val teacherIds: List<String>,
    @SerializedName(value = "image") val imageUrl: String? = null,
    @SerializedName(value = "cover") val coverUrl: String? = null,
    val can: Can? = null,
    val school: School? = null,
    val kind: Kind? = null,
    @SerializedName(value = "_me") val me: CourseMe? = null,
    @SerializedName(value = "level") val level: String? = null,
    @SerializedName(value = "subject") val subject: String? = null,
    @SerializedName(value = "grant_type") val grantType: CourseGrantType? = null,
    val codes: CourseCodes? = null,
    val archived: Boolean,
    @SerializedName(value = "has_subscription") val hasSubscription: Boolean? = null,
    @SerializedName(value = "reader_context_deactivated") val readerContextDeactivated: Boolean? = null
) {
    /**
     * Returns coverUrl, or a fixed default cover link when it is null.
     */
    val coverUrlOrDefault: String
        get() = coverUrl ?: "https://assets.example/defaults/cover.jpg"

    val imageUrlOrDefault: String
        get() = imageUrl ?: "https://assets.example/defaults/avatar-reading-group.png"

    /**
     * Gson uses this adapter for every Kind value instead of its own enum mapping. The adapter
     * gets all the constants, with UNKNOWN as its second argument.
     */
    @GsonJsonAdapter(Kind.JsonAdapter::class)
    enum class Kind {
        PREMIUM,
        FREEMIUM,
        UNKNOWN;

        /**
         * The when is exhaustive, so a new Kind constant won't compile until it gets a label here.
         */
        val analyticsName: String
            get() = when (this) {
                PREMIUM -> "Premium"
                FREEMIUM -> "Freemium"
                UNKNOWN -> "Unknown"
            }

        class JsonAdapter : EnumJsonAdapter<Kind>(values(), UNKNOWN)
    }

    enum class Sort {
        Name,
        LatestActivity;

        /**
         * The when is exhaustive over Sort, so each new constant needs its own key here.
         */
        val key: String
            get() = when (this) {
                Name -> "name"
                LatestActivity -> "-last_activity"
            }
    }

    companion object {
        const val GRANT_TYPE_SLUG_GOOGLE = "google"
        const val GRANT_TYPE_SLUG_MICROSOFT = "microsoft"
    }
}
