/*
 * Closed set of places a reading context can be shared to: a privacy level, a group, a course, a
 * school, or none. Each wrapper class writes its own equals and hashCode over its single value.
 * Two targets are equal only when they are the same subclass with equal wrapped values, and
 * NoTarget is a single shared object. Callers can switch over the subclasses exhaustively with
 * when.
 */
package com.garvira.android.features.reader.activities

import androidx.annotation.DrawableRes
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.School
import com.garvira.android.R

sealed class SharingTarget {
    /**
     * privacyValue is private, so callers can only get its icon, through getLabelResId.
     */
    class PrivacyTarget(private val privacyValue: PrivacyValue) : SharingTarget() {

        @DrawableRes
        fun getLabelResId(): Int {
            return when (privacyValue) {
                PrivacyValue.ME -> R.drawable.ic_privacy_me
                PrivacyValue.FRIENDS -> R.drawable.ic_privacy_friends
                PrivacyValue.EVERYBODY -> R.drawable.ic_privacy_everybody
                else -> 0
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Comparing javaClass rather than using is means an instance of a different class
            // never equals this one.
            if (javaClass != other?.javaClass) return false

            other as PrivacyTarget

            if (privacyValue != other.privacyValue) return false

            return true
        }

        override fun hashCode(): Int {
            return privacyValue.hashCode()
        }

        override fun toString(): String {
            return "PrivacyValue(privacyValue=$privacyValue)"
        }
    }

    /**
     * group is public, unlike PrivacyTarget's value, so callers read it directly.
     */
    class GroupTarget(val group: Group) : SharingTarget() {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as GroupTarget

            if (group != other.group) return false

            return true
        }

        override fun hashCode(): Int {
            return group.hashCode()
        }

        override fun toString(): String {
            return "Group(group=$group)"
        }
    }

    class CourseTarget(val course: Course) : SharingTarget() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CourseTarget

            if (course != other.course) return false

            return true
        }

        override fun hashCode(): Int {
            return course.hashCode()
        }

        override fun toString(): String {
            return "Course(course=$course)"
        }
    }

    class SchoolTarget(val school: School) : SharingTarget() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SchoolTarget

            if (school != other.school) return false

            return true
        }

        override fun hashCode(): Int {
            return school.hashCode()
        }

        override fun toString(): String {
            return "School(school=$school)"
        }
    }

    /**
     * buildTarget returns this when no privacy value is set and no group, course or school id
     * resolves in state.
     */
    object NoTarget : SharingTarget()

}
