/*
 * Gson-mapped reply to a readaloud: JSON keys id, readaloud and user fill the renamed id fields,
 * and an absent acl reads as null.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class ReadAloudReply(@SerializedName("id") val readAloudReplyId: String,
                          @SerializedName("readaloud") val readAloudId: String,
                          val acl: Acl? = null,
                          val content: UserContent,
                          val created: EpochTimestamp,
                          @SerializedName("user") val userId: String)
