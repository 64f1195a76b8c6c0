/*
 * Names a form by id, with an optional callback that removes it.
 */
package com.garvira.android.components

import com.garvira.android.models.Form

data class FormRow(
    val formId: String,
    val onRemoveFormClick: ((Form) -> Unit)?
)
