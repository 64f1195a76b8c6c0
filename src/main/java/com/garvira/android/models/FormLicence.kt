/*
 * Describes a form's licence state and any validity window.
 */
package com.garvira.android.models

data class FormLicence(
    val active: Boolean,
    val after: EpochTimestamp? = null,
    val before: EpochTimestamp? = null
) {
    /**
     * Owned if active, or if at least one bound exists and now lies inclusively inside it. With
     * only after set, ownership starts at after.
     */
    fun isOwned(now: EpochTimestamp = EpochTimestamp.now): Boolean = active || ((after != null || before != null) && (after?.let { it <= now } != false) && (before?.let { it >= now } != false))
}
