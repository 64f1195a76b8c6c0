/*
 * Identifies one month of a user's stats by userId, year and month. Equality, hashing and toString
 * use only those three values, so the callbacks attached later never change set or map lookups.
 */
package com.garvira.android.features.stats

import android.content.Context

/**
 * Identifies a month of a user's stats, with optional callbacks set after creation.
 */
class UserPeriodData(
    val userId: String,
    val year: Int,
    val month: Int
) {
    /**
     * Mutable after construction and left out of equals and hashCode.
     */
    var createCallback: ((Context) -> Unit)? = null
    var clickCallback: ((Context) -> Unit)? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserPeriodData) return false

        if (userId != other.userId) return false
        if (year != other.year) return false
        if (month != other.month) return false

        return true
    }

    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + year
        result = 31 * result + month
        return result
    }

    override fun toString(): String {
        return "Data(userId=$userId, year=$year, month=$month)"
    }
}
