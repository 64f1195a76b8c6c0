/*
 * Pairs a form id, read from the JSON key form, with an optional score.
 */
package com.garvira.android.network.models

import com.google.gson.annotations.SerializedName

data class FormRecommendation(@SerializedName("form") val formId: String, val score: Float? = null)
