package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/**
 * A partial object that can be sent when requesting readaloud endpoints.
 *
 * {
 *     "readaloud": "1234567890abcdef1234567890abcdef"
 * }
 *
 */
data class ReadAloudRef(@SerializedName("readaloud") val readAloudId: String)
