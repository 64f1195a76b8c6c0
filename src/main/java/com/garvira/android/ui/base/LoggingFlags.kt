/*
 * Provides a logging switch whose getter always returns false, so guarded debug logs never run.
 */
package com.garvira.android.ui.base

private val isDebugLoggingOn : Boolean
  get() = false

internal val isLoggingEnabled : Boolean
  get() = isDebugLoggingOn
