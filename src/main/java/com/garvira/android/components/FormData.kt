/*
 * Holds a reading source and a replaceable click handler that defaults to FormCell2's default
 * click behavior.
 */
package com.garvira.android.components

import android.content.Context
import androidx.navigation.Navigator
import com.garvira.android.models.Form

data class FormData(
    val source: ResumeReadingSource
) {
    var onClick: (Form, Context, Navigator.Extras) -> Unit =
        { form, context, extras ->
            FormCell2.defaultOnClick(form, context, extras)
        }
}
