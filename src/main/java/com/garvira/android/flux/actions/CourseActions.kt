/*
 * Module-internal ReKotlin actions carrying a time range and selected student and form ids, where
 * each value may be null.
 */
package com.garvira.android.flux.actions

import org.rekotlin.Action

class CourseActions {
    internal data class UpdateTimeRange(
        val start: Long?,
        val end: Long?
    ) : Action
    internal data class SetSelectedStudentId(val studentId: String?) : Action

    internal data class SetSelectedFormId(val formId: String?) : Action
}
