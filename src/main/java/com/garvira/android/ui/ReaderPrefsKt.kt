/*
 * A course counts as hidden only when its flag is exactly true. The Bundle flag defaults to false.
 */
package com.garvira.android.ui

import android.os.Bundle

import com.garvira.android.models.Course

fun Course.isHidden(): Boolean = readerContextDeactivated == true
var Bundle.dismissOnOnlyMe: Boolean
    get() = getBoolean("dismiss_on_only_me", false)
    set(value) = putBoolean("dismiss_on_only_me", value)
