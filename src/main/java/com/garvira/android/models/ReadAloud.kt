package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

data class ReadAloud(@c("id") val readAloudId: String,
                     val acl: Acl? = null,
                     val content: Content,
                     val created: EpochTimestamp,
                     @c("end_quote") val endQuoteId: String,

                     /**
                      * The book's form id.
                      */
                     @c("form") val formId: String,
                     @c("start_quote") val startQuoteId: String,

                     /**
                      * The book's title.
                      */
                     val title: String,
                     val user: User) {

    /**
     * The subset of user fields that comes along with a readaloud.
     */
    data class User(@c("id") val userId: String,
                    @c("image") val imageUrl: String,
                    val name: UserName,
                    val username: String)

    /**
     * Only the recording's length and where to fetch it; a 90.5-second recording has
     * durationSeconds 90.5.
     */
    data class Content(
                       /**
                        * The duration of this readaloud in seconds.
                        */
                       @c("duration") val durationSeconds: Double,
                       val url: String)
}
