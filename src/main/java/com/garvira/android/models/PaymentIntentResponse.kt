package com.garvira.android.models

import u7.c

/**
 * Secret string taken verbatim from the "client_secret" field.
 */
data class PaymentIntentResponse (
  @c("client_secret") val clientSecret: String
)
