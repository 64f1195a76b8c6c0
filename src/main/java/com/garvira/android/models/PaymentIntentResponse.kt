/*
 * Holds the client secret string, read from the client_secret key.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class PaymentIntentResponse (
  @SerializedName("client_secret") val clientSecret: String
)
