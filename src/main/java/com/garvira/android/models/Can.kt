/*
 * Three nullable permission flags, each defaulting to null when omitted.
 */
package com.garvira.android.models

data class Can(val post: Boolean? = null, val edit: Boolean? = null, val delete: Boolean? = null)
