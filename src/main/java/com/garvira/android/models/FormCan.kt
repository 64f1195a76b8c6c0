/*
 * Holds nullable permission flags, so readers test them with == true.
 */
package com.garvira.android.models

data class FormCan(
    val sample: Boolean? = false,
    val edit: Boolean? = false,
    val commandeer: Boolean? = false,
)
