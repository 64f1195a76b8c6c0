/*
 * Wraps a country code that the JSON stores under "country".
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Country(@SerializedName(value = "country") val code: String)
