package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * A reply to a readaloud, linked to it by readAloudId; the author is given only by userId.
 */
data class ReadAloudReply(@c("id") val readAloudReplyId: String,
                          @c("readaloud") val readAloudId: String,
                          val acl: Acl? = null,
                          val content: UserContent,
                          val created: EpochTimestamp,
                          @c("user") val userId: String)
