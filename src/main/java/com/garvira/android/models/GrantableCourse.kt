/*
 * A course with a name and an id read from the JSON key external_id.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class GrantableCourse(
    @SerializedName("external_id")
    val externalId: String,
    val name: String
)
