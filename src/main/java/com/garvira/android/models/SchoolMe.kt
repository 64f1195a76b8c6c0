/*
 * Holds one nullable member flag, mapped from a school's _me field.
 */
package com.garvira.android.models

data class SchoolMe(
    val member: Boolean? = null
)
