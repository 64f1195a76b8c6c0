package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * Secret string taken verbatim from the "client_secret" field.
 */
data class PaymentIntentResponse (
  @c("client_secret") val clientSecret: String
)
