/*
 * Builds the props for a reading-activity list from the app state, picking a subclass by the
 * source of the reading activity. A course source resolves teacher and student ids to users. A
 * user source resolves course and group ids. A form source carries only the book filter. Every
 * variant exposes the form for the configured formId as currentBookFilter. The hand-written
 * equality compares every field, so props rebuilt from unchanged state compare equal.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Form
import com.garvira.android.models.Group
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.User

sealed class ListProps {
    /**
     * This is null when the form id is not in the store's forms.
     */
    abstract val currentBookFilter: Form?

    class UserProps(
        val courses: List<Course>,
        val groups: List<Group>,
        override val currentBookFilter: Form?,
    ) : ListProps() {
        // List fields are compared element by element in order, so the same users in a different
        // order are not equal.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UserProps) return false

            if (courses != other.courses) return false
            if (groups != other.groups) return false
            if (currentBookFilter != other.currentBookFilter) return false

            return true
        }

        override fun hashCode(): Int {
            var result = courses.hashCode()
            result = 31 * result + groups.hashCode()
            // A null filter hashes as 0, in the same way as in the other variants.
            result = 31 * result + (currentBookFilter?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
            "UserProps(courses=$courses, groups=$groups, currentBookFilter=$currentBookFilter)"
    }

    class CourseProps(
        val teachers: List<User>,
        val students: List<User>,
        override val currentBookFilter: Form?,
    ) : ListProps() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CourseProps) return false

            if (teachers != other.teachers) return false
            if (students != other.students) return false
            if (currentBookFilter != other.currentBookFilter) return false

            return true
        }

        override fun hashCode(): Int {
            var result = teachers.hashCode()
            result = 31 * result + students.hashCode()
            result = 31 * result + (currentBookFilter?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
            "CourseProps(teachers=$teachers, students=$students, currentBookFilter=$currentBookFilter)"
    }

    class FormProps(
        override val currentBookFilter: Form?,
    ) : ListProps() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FormProps) return false

            if (currentBookFilter != other.currentBookFilter) return false

            return true
        }

        override fun hashCode(): Int {
            return currentBookFilter?.hashCode() ?: 0
        }

        override fun toString(): String = "FormProps(currentBookFilter=$currentBookFilter)"
    }

    companion object {
        fun create(
            state: AppState,
            data: ReadingActivityConfig,
        ): ListProps {
            // The form may be missing from the store, and then every variant gets a null filter.
            val form = state.forms.objects[data.readingActivityParams.formId]

            // The when is used as the return value with no else branch, so a new source type needs
            // its own branch here.
            return when (data.readingActivityParams.readingActivitySource) {
                is ReadingActivitySource.Course -> {
                    // Ids not found in the store are dropped, and the rest keep their order. For
                    // example, three teacher ids with one not loaded give two users.
                    val teachers = data.readingActivityParams.teacherIds.mapNotNull {
                        state.users.objects[it]
                    }
                    val students = data.readingActivityParams.studentIds.mapNotNull {
                        state.users.objects[it]
                    }

                    CourseProps(
                        teachers = teachers,
                        students = students,
                        currentBookFilter = form,
                    )
                }

                is ReadingActivitySource.User -> {
                    // Courses and groups are looked up in their own maps, with the same dropping
                    // of unknown ids.
                    val courses = data.readingActivityParams.courseIds.mapNotNull {
                        state.courses.courses[it]
                    }
                    val groups = data.readingActivityParams.groupIds.mapNotNull {
                        state.groups.readingGroups[it]
                    }

                    UserProps(
                        courses = courses,
                        groups = groups,
                        currentBookFilter = form,
                    )
                }

                is ReadingActivitySource.Form -> FormProps(
                    currentBookFilter = form,
                )
            }
        }
    }
}
