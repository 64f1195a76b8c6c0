/*
 * Plain value holder plus a settable callback.
 */
package com.garvira.android.components

import com.garvira.android.models.Form

/**
 * A form bookmarked by a user; the callback receives the id of another form chosen for it.
 */
data class UserFormData(
    val forUserId: String,
    val form: Form
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, and a copy starts with a null
     * callback.
     */
    var callback: ((String) -> Unit)? = null
}
