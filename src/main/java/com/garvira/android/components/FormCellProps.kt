/*
 * Holds the form that FormCell renders, looked up in state.forms.objects by id. An id with no
 * entry gives form = null, which FormCell shows as a blank row.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form

data class FormCellProps(
    val form: Form?
) {
    override fun toString(): String = "Props(form=$form)"

    companion object Factory {
        fun fromState(state: AppState, formId: String): FormCellProps {
            return FormCellProps(
                form = state.forms.objects[formId],
            )
        }
    }
}
