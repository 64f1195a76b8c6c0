/*
 * Immutable rekotlin state for school data; every field is a string-keyed map that defaults to
 * empty.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.Request
import com.garvira.android.models.School

import org.rekotlin.StateType

/**
 * Count maps hold nullable Ints, so a key may carry no count.
 */
data class SchoolState(
    val schools: Map<String, School> = mapOf(),
    val students: Map<String, List<String>> = mapOf(),
    val studentCounts: Map<String, Int?> = mapOf(),
    val teachers: Map<String, List<String>> = mapOf(),
    val teacherCounts: Map<String, Int?> = mapOf(),
    val classrooms: Map<String, List<String>> = mapOf(),
    val classroomCounts: Map<String, Int?> = mapOf(),
    val joinRequests: Map<String, PagedData<Request>> = mapOf()
) : StateType
