/*
 * Keeps a render callback in step with a rekotlin store for as long as a lifecycle owner is
 * started. Adding the observer in init replays lifecycle events up to the owner's current state,
 * so ON_START calls refreshProps, which renders and then subscribes; ON_STOP unsubscribes. Later
 * store updates reach newState, which compares against the same lastProps and rendered cache that
 * refreshProps fills. The constructor, invalidate and terminate must be called on the main thread.
 */
package com.garvira.android.flux

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.assertMainThread as checkMainThread
import org.rekotlin.StateType
import org.rekotlin.StoreSubscriber
import org.rekotlin.StoreType

internal class StoreConnectionImpl<State : StateType, Props>(
    private val owner: LifecycleOwner,
    private val store: StoreType<State>,
    @AnyThread private val mapStateToProps: (State) -> Props,
    @MainThread private val render: (newProps: Props, oldProps: Props?) -> Unit
) : StoreSubscriber<State>, StoreConnection, LifecycleEventObserver {


    private var lastProps: Props? = null
    /**
     * Kept apart from lastProps because Props may itself be nullable, so a null cache cannot mean
     * "never rendered".
     */
    private var rendered = false

    init {
        checkMainThread()
        owner.lifecycle.addObserver(this)
    }

    private fun refreshProps() {
        val oldProps = lastProps
        val currentProps = mapStateToProps(store.state)
        // Renders on first start even if the props equal those rendered before the last stop.
        if (!rendered || currentProps != oldProps) {
            rendered = true
            lastProps = currentProps
            render(currentProps, oldProps)
        }
        // Only notify when the mapped props actually change.
        store.subscribe(this) {
            // Each state change maps both the old and the new state, so mapStateToProps runs twice
            // per update and must have no side effects.
            it.skipRepeats { oldState, newState -> mapStateToProps(oldState) == mapStateToProps(newState) }
        }
    }

    @MainThread
    override fun newState(state: State) {
        val newProps = mapStateToProps(state)
        // A second check is needed because the state passed here can still map to the props that
        // refreshProps already rendered.
        if (rendered && lastProps == newProps) return
        rendered = true
        val oldProps = lastProps
        lastProps = newProps
        render(newProps, oldProps)
    }

    @MainThread
    override fun invalidate() {
        checkMainThread()
        // Forget the cached props so the next read renders again.
        lastProps = null
        rendered = false
        // When stopped, the cleared cache makes the next ON_START render even if the props are
        // unchanged; when started, unsubscribing first keeps the subscription from being
        // registered twice.
        if (owner.lifecycle.currentState >= Lifecycle.State.STARTED) {
            store.unsubscribe(this)
            refreshProps()
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> refreshProps()
            Lifecycle.Event.ON_STOP -> store.unsubscribe(this)
            else -> Unit
        }
    }

    @MainThread
    override fun terminate() {
        checkMainThread()
        store.unsubscribe(this)
        // After this call, later lifecycle events no longer re-subscribe.
        owner.lifecycle.removeObserver(this)
    }
}
