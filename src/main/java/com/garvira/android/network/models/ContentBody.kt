/*
 * Request body for user content with an optional creation time, acl and reading group. Its
 * companion builders derive the acl from a privacy value or a group id.
 */
package com.garvira.android.network.models

import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.RawUserContent
import com.google.gson.annotations.SerializedName

data class ContentBody(
    val content: RawUserContent,
    val created: Double? = null,
    val acl: Map<String, Any?>? = mapOf(),
    @SerializedName("reading_group") val readingGroupId: String? = null,
) {

    companion object {
        private const val VALUE = "value"

        /**
         * privacyValue takes precedence, so if both arguments are given, readingGroupId is
         * dropped. A group id alone sets acl value to GROUP. With neither, acl keeps the empty
         * default map, and created stays null in every branch.
         */
        fun build(content: RawUserContent.Text, privacyValue: PrivacyValue? = null, readingGroupId: String? = null): ContentBody = when {
            privacyValue != null -> ContentBody(content, acl = mapOf(VALUE to privacyValue))
            readingGroupId != null -> ContentBody(content, acl = mapOf(VALUE to PrivacyValue.GROUP), readingGroupId = readingGroupId)
            else -> ContentBody(content)
        }

        /**
         * Applies the same branch order as the Text overload, to Audio content.
         */
        fun build(content: RawUserContent.Audio, privacyValue: PrivacyValue? = null, readingGroupId: String? = null): ContentBody = when {
            privacyValue != null -> ContentBody(content, acl = mapOf(VALUE to privacyValue))
            readingGroupId != null -> ContentBody(content, acl = mapOf(VALUE to PrivacyValue.GROUP), readingGroupId = readingGroupId)
            else -> ContentBody(content)
        }
    }
}
