package com.garvira.android.features.reader

import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.ReadingContext

/**
 * The first field that is set decides the targets: privacy value, then group, course, school. A
 * group-only context posts as ME with that one group selected.
 */
fun ReadingContext.asPrivacyPostTargets(): ReaderPrivacyPostTargets = when {
    privacyValue != null -> ReaderPrivacyPostTargets(
            basePrivacyValue = privacyValue)
    groupId != null -> ReaderPrivacyPostTargets(
            basePrivacyValue = PrivacyValue.ME,
            selectedGroupIds = groupId?.let(::setOf) ?: setOf())
    courseId != null -> ReaderPrivacyPostTargets(
            basePrivacyValue = PrivacyValue.COURSE,
            selectedCourseId = courseId)
    schoolId != null -> ReaderPrivacyPostTargets(
            basePrivacyValue = PrivacyValue.SCHOOL,
            selectedSchoolId = schoolId)
    else -> ReaderPrivacyPostTargets()
}
