/*
 * Carries a contact message; the reply_to key maps to replyTo.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class ContactUs(val body: String, val subject: String, @SerializedName(value = "reply_to") val replyTo: String?)
