/*
 * Holds an invitation code, the action it grants and optional invitee first and last names, with
 * Gson mapping the lowercase JSON keys onto these fields. The action carries a type string and an
 * optional course (with its teachers) or school.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Invite(
    val code: String,
    val action: Action,
    @field:SerializedName("firstname") val firstName: String?,
    @field:SerializedName("lastname") val lastName: String?,
) {
    data class Teacher(
        @field:SerializedName("teacher") val teacherId: String,
        val name: UserName,
        @field:SerializedName("image") val imageUrl: String?,
    )

    data class Course(
        @field:SerializedName("id") val courseId: String,
        val name: String,
        val teachers: List<Teacher>,
    )

    data class Action(
        val type: String,
        val course: Course?,
        val school: School?,
    )

    object ActionTypes {
        const val TEACHER = "teacher"
        const val STUDENT = "student"

        /**
         * Only the two known type strings map to an account type; any other string yields null,
         * which callers must handle.
         */
        fun asAccountType(actionType: String)
                = when (actionType) {
            TEACHER -> AccountType.TEACHER
            STUDENT -> AccountType.STUDENT
            else -> null
        }
    }
}
