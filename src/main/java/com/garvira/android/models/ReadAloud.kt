package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class ReadAloud(@SerializedName("id") val readAloudId: String,
                     val acl: Acl? = null,
                     val content: Content,
                     val created: EpochTimestamp,
                     @SerializedName("end_quote") val endQuoteId: String,

                     /**
                      * The book's form id.
                      */
                     @SerializedName("form") val formId: String,
                     @SerializedName("start_quote") val startQuoteId: String,

                     /**
                      * The book's title.
                      */
                     val title: String,
                     val user: User) {

    /**
     * The subset of user fields that comes along with a readaloud.
     */
    data class User(@SerializedName("id") val userId: String,
                    @SerializedName("image") val imageUrl: String,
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
                       @SerializedName("duration") val durationSeconds: Double,
                       val url: String)
}
