/*
 * Carries a form string with its list of sources, which may be null.
 */
package com.garvira.android.network.models

import com.garvira.android.models.FormSource

data class FormResult(val form: String, val sources: List<FormSource>?)
