/*
 * Holds a subscription end date and an optional student count, and checks expiry against the
 * current time or a given one.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Subscription(
    @SerializedName("end_date") val endDate: EpochTimestamp,
    @SerializedName("nbr_students") val studentCount: Long? = null,
) {
    fun isExpired(now: EpochTimestamp = EpochTimestamp.now): Boolean {
        // The comparison is strict, so an end date equal to now is not yet expired.
        return endDate < now
    }
}
