/*
 * Purchaser identity where each subclass fixes its kind string from PurchaserKinds and supplies
 * its own id.
 */
package com.garvira.android.models

sealed class PurchaserInfo(
    val kind: String,
) {
    abstract val id: String

    data class School(
        override val id: String,
    ): PurchaserInfo(PurchaserKinds.SCHOOL)

    data class User(
        override val id: String,
    ): PurchaserInfo(PurchaserKinds.USER)
}
