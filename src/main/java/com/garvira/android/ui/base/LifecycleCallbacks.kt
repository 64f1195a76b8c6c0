/*
 * Declares lifecycle hooks that all default to no-ops, so implementers override only what they
 * need.
 */
package com.garvira.android.ui.base

interface LifecycleCallbacks {
    fun onPause() {}
    fun onResume() {}
    fun onStart() {}
    fun onStop() {}
}
