/*
 * Gson model holding user ids, serialized under the JSON key "users".
 */
package com.garvira.android.network.models

import com.google.gson.annotations.SerializedName

data class UserIdsBody(@SerializedName("users") val userIds: List<String>) {
}
