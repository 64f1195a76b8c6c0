/*
 * Request body whose single field, activityId, serializes under the JSON key "activity".
 */
package com.garvira.android.network.models

import com.google.gson.annotations.SerializedName

data class ActivityIdBody(
    @SerializedName("activity")
    val activityId: String,
)
