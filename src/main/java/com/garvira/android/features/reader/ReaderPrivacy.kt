/*
 * Picks the privacy setting and targets for a post from a reading context.
 */
package com.garvira.android.features.reader

import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.ReadingContext

/**
 * The first non-null field wins, in this order: an explicit privacy value, then a group, course
 * and school. For example, a context with both groupId and courseId posts as ME, targeted at that
 * group.
 */
fun ReadingContext.asPrivacyPostTargets(): ReaderPrivacyPostTargets = when {
    privacyValue != null -> ReaderPrivacyPostTargets(
            privacyValue = privacyValue)
    groupId != null -> ReaderPrivacyPostTargets(
            privacyValue = PrivacyValue.ME,
            groupIds = groupId?.let(::setOf) ?: setOf())
    courseId != null -> ReaderPrivacyPostTargets(
            privacyValue = PrivacyValue.COURSE,
            courseId = courseId)
    schoolId != null -> ReaderPrivacyPostTargets(
            privacyValue = PrivacyValue.SCHOOL,
            schoolId = schoolId)
    else -> ReaderPrivacyPostTargets()
}
