/*
 * Wraps one optional privacy value, which is null unless the caller supplies it.
 */
package com.garvira.android.network.models

import com.garvira.android.models.PrivacyValue

data class SimplePrivacyBody(
  val privacy: PrivacyValue? = null,
)
