/*
 * Keeps the latest AppState for an activity. The state is seeded from store.state in onCreate and
 * then updated through newState while the activity is subscribed, between onStart and onStop.
 * Subclasses can narrow the subscription through applySubscription, and they must call super in
 * newState so that getState stays current.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import com.garvira.android.flux.states.AppState
import org.rekotlin.StoreSubscriber
import org.rekotlin.Subscription

abstract class StoreConnectedActivity(@LayoutRes contentLayoutId: Int = 0)
    : BaseActivity(contentLayoutId), StoreSubscriber<AppState> {

    private var state: AppState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        state = store.state
    }

    override fun onStart() {
        super.onStart()

        store.subscribe(
                subscriber = this,
                transform = { applySubscription(it) }
        )
    }

    /**
     * The default returns the subscription unchanged, so the activity receives the whole state.
     */
    protected open fun applySubscription(subscription: Subscription<AppState>): Subscription<AppState> = subscription

    override fun onStop() {
        // This pairs with the subscribe call in onStart, so no state updates arrive while the
        // activity is stopped.
        store.unsubscribe(this)

        super.onStop()
    }

    protected fun getState(): AppState? = state

    @CallSuper
    override fun newState(state: AppState) {
        this.state = state
    }
}
