/*
 * String values passed as the kind of each PurchaserInfo subclass.
 */
package com.garvira.android.models

object PurchaserKinds {
    const val SCHOOL = "school"
    const val USER = "user"
}
