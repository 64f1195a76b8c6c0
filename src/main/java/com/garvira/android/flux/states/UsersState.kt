/*
 * Holds user-related data as one immutable rekotlin state value, mostly in maps keyed by a String.
 * Every field has a default, so UsersState() starts empty, and new values come from the data class
 * copy(). Fields marked with Gson's Expose, imported as FieldMarker and placed on the backing
 * field, are the only ones Gson handles when set to exclude fields without it.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.AuthorStats
import com.garvira.android.models.Course
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.Profile
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.ReadingCategoryPreferences
import com.garvira.android.models.ReadingHourPreferences
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.Request
import com.garvira.android.models.Result
import com.garvira.android.models.User
import com.google.gson.annotations.Expose as FieldMarker
import org.rekotlin.StateType

/**
 * Maps default to empty and paymentClientSecret to null, while showPurchaseLegalRetraction starts
 * true.
 */
data class UsersState(
    val objects: Map<String, User> = emptyMap(),

    // Lookup
    @field:FieldMarker
    val lookups: Map<String, Boolean> = emptyMap(),
    val profiles: Map<String, Profile> = emptyMap(),
    val readingGroupsInvitations: Map<String, List<Request>> = emptyMap(),

    val sortedCourses: Map<String, Map<Course.Sort, PagedData<String>>> = emptyMap(),
    val classmates: Map<String, List<String>> = emptyMap(),
    val classmatesCounts: Map<String, Int> = emptyMap(),

    val reviews: Map<String,List<String>> = emptyMap(),
    val reviewsCounts: Map<String,Int> = emptyMap(),

    val schools: Map<String, List<String>> = emptyMap(),
    val schoolCounts: Map<String, Int> = emptyMap(),

    @field:FieldMarker
    val grantableCourses: Map<String, Result<List<GrantableCourse>>> = emptyMap(),

    @field:FieldMarker
    val statistics: Map<String, Statistics> = emptyMap(),

    @field:FieldMarker
    val purchaseItems: Map<String, PagedData<PurchaseItem>> = emptyMap(),
    val showPurchaseLegalRetraction: Boolean = true,
    @field:FieldMarker
    val paymentClientSecret: String? = null
): StateType {

    /**
     * Groups the statistics stored per key. readingStatistics defaults to an empty map, but the
     * three lists default to null, a value distinct from an empty list.
     */
    data class Statistics(
            val readingStatistics: Map<String, ReadingStatistics> = emptyMap(),
            val readingPreferencesCategory: List<ReadingCategoryPreferences>? = null,
            val allTimeAuthorsStats: List<AuthorStats>? = null,
            val readingHoursPreferences: List<ReadingHourPreferences>? = null
    )
}
