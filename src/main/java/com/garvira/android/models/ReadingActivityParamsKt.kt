/*
 * Extension helpers that read and rebuild ReadingActivityParams, each change returning a new
 * instance through the data class copy and leaving the receiver untouched. Colors, kinds and types
 * follow a caller-supplied add flag, while the id lists toggle membership on their own, so callers
 * pass no direction for ids.
 */
@file:JvmName("ReadingActivityParamsKt")

package com.garvira.android.models

import com.garvira.android.models.ReadingActivityFilter.AnnotationKind
import com.garvira.android.models.ReadingActivityFilter.Color
import com.garvira.android.models.ReadingActivityFilter.Type

/**
 * True only when no annotation kind is chosen and types holds no Type.Annotations entry; other
 * type entries do not count.
 */
fun ReadingActivityParams.noAnnotationFilterAreSelected(): Boolean =
    annotationKinds.isEmpty() && types.find { it is Type.Annotations } == null

/**
 * Checks only the list filters; sortKey, formId and the source are ignored, so params with a
 * formId set still report no filter.
 */
fun ReadingActivityParams.hasNoFilter(): Boolean =
    colors.isEmpty() &&
        annotationKinds.isEmpty() &&
        types.isEmpty() &&
        teacherIds.isEmpty() &&
        studentIds.isEmpty() &&
        memberIds.isEmpty() &&
        groupIds.isEmpty() &&
        courseIds.isEmpty()

fun ReadingActivityParams.removeAllTeachers() = copy(teacherIds = emptyList())
fun ReadingActivityParams.removeAllStudents() = copy(studentIds = emptyList())
fun ReadingActivityParams.removeAllGroups() = copy(groupIds = emptyList())
fun ReadingActivityParams.removeAllCourses() = copy(courseIds = emptyList())

/**
 * Adding does not check for presence, so adding the same color c twice gives [c, c], and list
 * minus drops just the first match, leaving [c] after one removal.
 */
fun ReadingActivityParams.addOrRemoveColorFilters(add: Boolean, color: Color): ReadingActivityParams {
    val newColors = if (add) {
        colors + color
    } else {
        colors - color
    }

    return copy(colors = newColors)
}

/**
 * Adding replaces the list with allColors outright, discarding the old order; removing drops every
 * occurrence of each color in allColors, duplicates included.
 */
fun ReadingActivityParams.addOrRemoveAllColors(add: Boolean, allColors: List<Color>): ReadingActivityParams =
    if (add) {
        copy(colors = allColors)
    } else {
        copy(colors = colors - allColors)
    }

/**
 * Same append and first-match removal as the color helper, so duplicate kinds are possible.
 */
fun ReadingActivityParams.addOrRemoveKind(add: Boolean, annotationKind: AnnotationKind): ReadingActivityParams {
    val annotationKinds = if (add) {
        annotationKinds + annotationKind
    } else {
        annotationKinds - annotationKind
    }

    return copy(annotationKinds = annotationKinds)
}

fun ReadingActivityParams.addOrRemoveAllKinds(add: Boolean, allAnnotationKinds: List<AnnotationKind>): ReadingActivityParams =
    if (add) {
        copy(annotationKinds = allAnnotationKinds)
    } else {
        copy(annotationKinds = annotationKinds - allAnnotationKinds)
    }

fun ReadingActivityParams.addOrRemoveTypeFilters(add: Boolean, type: Type): ReadingActivityParams {
    val newTypes = if (add) {
        types + type
    } else {
        types - type
    }

    return copy(types = newTypes)
}

/**
 * A present id is removed and an absent one appended, so this path never gives the list a
 * duplicate.
 */
fun ReadingActivityParams.addOrRemoveTeacherFilters(teacherId: String): ReadingActivityParams {
    val resultingTeacherIds = if (teacherIds.contains(teacherId)) {
        teacherIds - teacherId
    } else {
        teacherIds + teacherId
    }

    return copy(teacherIds = resultingTeacherIds)
}

fun ReadingActivityParams.addOrRemoveStudentFilters(studentId: String): ReadingActivityParams {
    val resultingStudentIds = if (this.studentIds.contains(studentId)) {
        this.studentIds - studentId
    } else {
        this.studentIds + studentId
    }

    return copy(studentIds = resultingStudentIds)
}

fun ReadingActivityParams.addOrRemoveGroupsFilters(groupId: String): ReadingActivityParams {
    val resultingGroupIds = if (this.groupIds.contains(groupId)) {
        this.groupIds - groupId
    } else {
        this.groupIds + groupId
    }

    return copy(groupIds = resultingGroupIds)
}

fun ReadingActivityParams.addOrRemoveCourseFilters(courseId: String): ReadingActivityParams {
    val resultingCourseIds = if (courseIds.contains(courseId)) {
        courseIds - courseId
    } else {
        courseIds + courseId
    }

    return copy(courseIds = resultingCourseIds)
}
