/*
 * Builds privacy request bodies whose acl map holds a single value entry, optionally tied to a
 * reading group.
 */
package com.garvira.android.network.models

import com.garvira.android.models.PrivacyValue
import com.google.gson.annotations.SerializedName

data class PrivacyBody(val acl: Map<String, Any>? = null, @SerializedName("reading_group") val readingGroupId: String? = null) {
    companion object {
        private const val VALUE = "value"
        /**
         * privacyValue wins and drops readingGroupId; a group id alone gives GROUP plus that id;
         * neither leaves both fields null. For example, build(null, "g1") gives acl value GROUP
         * and reading_group g1.
         */
        fun build(privacyValue: PrivacyValue? = null, readingGroupId: String? = null): PrivacyBody {
            val body = privacyValue?.let {
                PrivacyBody(acl = mapOf(VALUE to privacyValue))
            }?: readingGroupId?.let {
                PrivacyBody(acl = mapOf(VALUE to PrivacyValue.GROUP), readingGroupId = readingGroupId)
            }?: PrivacyBody()

            return body
        }
    }
}
