/*
 * Carries a single version string for the terms of use.
 */
package com.garvira.android.network.models

data class TermsOfUseVersion(
  val version: String,
)
