/*
 * Throws IllegalStateException when called from any thread other than the main looper's.
 */
package com.garvira.android.extensions

import android.os.Looper

fun assertMainThread(): Unit = check(Looper.myLooper() == Looper.getMainLooper())
