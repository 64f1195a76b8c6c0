/*
 * Request body that serializes recipientIds under the JSON key "for".
 */
package com.garvira.android.network.models

import com.google.gson.annotations.SerializedName

data class CommandeerBody(@SerializedName("for") val recipientIds: List<String>)
