/*
 * Carries one optional academy string, mapped by Gson from key academie.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class OpenData (
  @SerializedName("academie") val academy: String?
)
