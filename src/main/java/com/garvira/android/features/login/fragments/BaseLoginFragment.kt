/*
 * Dispatches the subclass's initial action to the store whenever the fragment resumes after a
 * pause, so each return restarts the login flow; setSkipNextResume suppresses exactly one such
 * dispatch.
 */
package com.garvira.android.features.login.fragments

import androidx.annotation.LayoutRes
import com.garvira.android.ui.base.BaseFragment
import org.rekotlin.Action

abstract class BaseLoginFragment(@LayoutRes contentLayoutId: Int = 0) : BaseFragment(contentLayoutId) {

    private var skipNextResume: Boolean = false
    private var paused: Boolean = false

    override fun onPause() {
        paused = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if(paused) {
            // start a new flux loop when resumed from a lifecycle event.
            if(skipNextResume)
                skipNextResume = false
            else
                getInitialAction()?.let { store.dispatch(it) }
        }
    }

    /**
     * Only a resume that follows a pause reads and clears this flag.
     */
    fun setSkipNextResume(skip: Boolean) {
        skipNextResume = skip
    }

    abstract fun getInitialAction(): Action?
}
