/*
 * Optional bisac and clil subject lists of a form; either may be null.
 */
package com.garvira.android.models

data class FormSubjects(
    val bisac: List<String>? = null,
    val clil: List<String>? = null
)
