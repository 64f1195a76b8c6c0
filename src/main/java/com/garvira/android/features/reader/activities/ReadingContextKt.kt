/*
 * Turns a reading context into a SharingTarget, resolving group, course and school ids against app
 * state.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext

fun ReadingContext.resolveTarget(state: AppState): SharingTarget {
    return this.buildTarget(state)
}

/**
 * True exactly when resolveTarget would return a PrivacyTarget.
 */
fun ReadingContext.hasPrivacyValue(): Boolean =
        this.isIconTinted()

/**
 * The first match wins, and a privacy value beats every id. For example, a context with a groupId
 * and a courseId gives GroupTarget if the group is loaded. Otherwise it falls through to the
 * course. Ids with no entry in state fall through, ending at NoTarget.
 */
private fun ReadingContext.buildTarget(state: AppState): SharingTarget {
    if (privacyValue != null) {
        return SharingTarget.PrivacyTarget(privacyValue!!)
    }

    if (groupId != null) {
        state.groups.readingGroups[groupId]?.let { return SharingTarget.GroupTarget(it) }
    }

    if (courseId != null) {
        state.courses.courses[courseId]?.let { return SharingTarget.CourseTarget(it) }
    }

    if (schoolId != null) {
        state.schools.schools[schoolId]?.let { return SharingTarget.SchoolTarget(it) }
    }

    return SharingTarget.NoTarget
}

private fun ReadingContext.isIconTinted(): Boolean =
        this.privacyValue != null
