/*
 * Finds the User for a view from the nearest CurrentUserProvider. It checks the view first, then
 * each ancestor up the parent chain. After that it walks the view's context through its wrapper
 * chain toward the application context. It returns null if none of them implements the interface.
 */
package com.garvira.android.models

import android.content.Context
import android.content.ContextWrapper
import android.view.View

interface CurrentUserProvider {
    val currentUser: User

    companion object {
        fun find(view: View): User? {
            // Walk up through the view and its parents.
            if (view is CurrentUserProvider) {
                return view.currentUser
            }
            var viewParent = view.parent
            while (viewParent != null) {
                if (viewParent is CurrentUserProvider) {
                    return viewParent.currentUser
                }
                viewParent = viewParent.parent
            }

            // Fall back to context.
            var context: Context? = view.context
            while (context != null) {
                context.applicationContext
                if (context is CurrentUserProvider) {
                    return context.currentUser
                } else if (context is ContextWrapper && context !== context.applicationContext) {
                    context = context.baseContext
                } else if (context != context.applicationContext) {
                    context = context.applicationContext
                } else {
                    context = null
                }
            }

            return null
        }
    }
}
