package com.garvira.android.models

import u7.c

/**
 * The country code comes from the JSON key "country".
 */
data class Country(@c(value = "country") val code: String)
