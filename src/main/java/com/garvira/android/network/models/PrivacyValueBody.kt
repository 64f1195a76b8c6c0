/*
 * Wraps an optional PrivacyValue, serialized under its field name privacyValue since no rename is
 * set.
 */
package com.garvira.android.network.models

import com.garvira.android.models.PrivacyValue

data class PrivacyValueBody(val privacyValue: PrivacyValue? = null)
