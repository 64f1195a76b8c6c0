package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * The country code comes from the JSON key "country".
 */
data class Country(@c(value = "country") val code: String)
