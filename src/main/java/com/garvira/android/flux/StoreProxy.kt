/*
 * Wraps a rekotlin Store so that every dispatch, subscribe and unsubscribe becomes a message run
 * on one background thread, in the order it was queued. Subscribers are wrapped so that their
 * callbacks are posted to the main looper and dropped if the subscriber was removed in the
 * meantime. A private subscriber copies each new state into an atomic reference, so state can be
 * read from any thread. The test idling resource is raised for each queued message and each posted
 * callback, and lowered when that work ends, so tests can wait until the queue and the main-thread
 * deliveries are done.
 */
package com.garvira.android.flux

import android.os.Handler
import android.os.Looper
import app.core.TestIdlingResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.rekotlin.Action
import org.rekotlin.StateType
import org.rekotlin.Store
import org.rekotlin.StoreSubscriber
import org.rekotlin.StoreType
import org.rekotlin.Subscription
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * A single-threaded Store implementation in Flux.
 *
 * 1. Send updates to the store with `dispatch`.
 * 2. Dispatch will send a serialized action to 'the reducer'.
 * 3. Reducer yields a new state.
 * 4. The new state is pushed up to subscribers on the main thread.
 * 5. Subscribers read `store.state`
 *
 * `store.state` is readable from any thread.
 *
 * # Middleware
 *
 * Middleware gets to decide if the action should be sent to the reducer (thus causing state changes), and can spawn
 * its own actions.
 *
 */
class StoreProxy<State : StateType>(reducer: (Action, State) -> State,
                                    initialState: State,
                                    private val middlewares: List<((Action) -> Unit, () -> State) -> ((Action) -> Unit) -> (Action) -> Unit>,
                                    private val idlingResource: TestIdlingResource
) : StoreType<State> {
    /**
     * The core store's only middleware is middlewareProxy, which builds the user chain; actions
     * pass through it on the executor thread.
     */
    private val core = Store(reducer, initialState, listOf(::middlewareProxy))
    /*
        Our core structure is an Executor with a single consumer. Every message sent to the store is placed on a queue
        and processed in order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Holds the wrappers currently registered; a wrapper removed from here has its pending
     * main-thread callbacks skipped.
     */
    private val subscriptions = mutableSetOf<SubscriberWrapper<*>>()

    private var _state = AtomicReference(initialState)
    override val state: State get() = _state.get()

    /**
     * Folds the list so that the first middleware is the outermost: for [A, B], B wraps d1, then A
     * wraps B(d1), and the result is A(B(d1)). Each middleware is given internalDispatch, so any
     * action it spawns is queued behind the current one and does not run inline.
     */
    private fun middlewareProxy(dispatch: Function1<Action, Unit>, getState: () -> State): (Function1<Action, Unit>) -> (Function1<Action, Unit>) {
        return { d1 ->
            val mutableListOf = mutableListOf(d1)
            middlewares.asReversed().forEach {
                mutableListOf.add(0, it(::internalDispatch, getState)(mutableListOf[0]))
            }
            mutableListOf[0]
        }
    }

    private fun internalDispatch(action: Action) {
        enqueue(Message.DispatchAction(action))
    }

    private fun enqueue(message: Message<State>) {
        // Raised before submit so that the resource never reads idle while a task is queued; the
        // finally block lowers it even when consume throws.
        idlingResource.increment()
        executor.submit {
            try {
                message.consume(core)
            } finally {
                idlingResource.decrement()
            }
        }
    }

    var dispatchFunction: (Action) -> Unit = ::internalDispatch
        private set

    /**
     * Returns once the action is queued, so state may still hold the old value right after this
     * call.
     */
    override fun dispatch(action: Action) {
        dispatchFunction(action)
    }

    @Synchronized
    override fun <SelectedState, S : StoreSubscriber<SelectedState>> subscribe(subscriber: S, transform: ((Subscription<State>) -> Subscription<SelectedState>)?) {
        // Subscribing the same subscriber again replaces its wrapper. The unsubscribe is queued
        // before the new subscribe, so the core store never keeps both wrappers.
        subscriptions.firstOrNull { it.sourceSubscriber == subscriber }?.let {
            subscriptions.remove(it)
            @Suppress("UNCHECKED_CAST")
            enqueue(Message.Unsubscribe(it as StoreSubscriber<SelectedState>))
        }
        val subscriberWrapper = SubscriberWrapper(subscriber)
        subscriptions.add(subscriberWrapper)
        enqueue(Message.Subscribe(subscriberWrapper, transform))
    }

    @Synchronized
    override fun <SelectedState> unsubscribe(subscriber: StoreSubscriber<SelectedState>) {
        subscriptions.firstOrNull { it.sourceSubscriber == subscriber }?.let {
            subscriptions.remove(it)
            @Suppress("UNCHECKED_CAST")
            enqueue(Message.Unsubscribe(it as StoreSubscriber<SelectedState>))
        }
    }

    @Synchronized
    final override fun <S : StoreSubscriber<State>> subscribe(subscriber: S) {
        subscribe(subscriber, null)
    }

    private sealed class Message<State : StateType> {
        abstract fun consume(store: StoreType<State>)

        data class Subscribe<State : StateType, SelectedState>(
            private val subscriber: StoreSubscriber<SelectedState>,
            private val transform: ((Subscription<State>) -> Subscription<SelectedState>)?
        ) : Message<State>() {
            override fun consume(store: StoreType<State>) {
                store.subscribe(subscriber, transform)
            }
        }

        data class Unsubscribe<State : StateType, SelectedState>(
            private val subscriber: StoreSubscriber<SelectedState>) : Message<State>() {
            override fun consume(store: StoreType<State>) {
                store.unsubscribe(subscriber)
            }
        }

        data class DispatchAction<State : StateType>(val action: Action) : Message<State>() {
            override fun consume(store: StoreType<State>) {
                // Errors from the reducer or a middleware are caught so that the executor keeps
                // processing. Otherwise submit would hold them unseen in the task's Future. They
                // are thrown again from a main-thread coroutine so that they surface there.
                try {
                    store.dispatch(action)
                } catch (t: Throwable) {
                    // Do our best to surface the error.
                    GlobalScope.launch(Dispatchers.Main) {
                        throw Error("Uncaught exception in the store's dispatch queue for $action!", t)
                    }
                }
            }
        }
    }

    private inner class SubscriberWrapper<SelectedState>(val sourceSubscriber: StoreSubscriber<SelectedState>) : StoreSubscriber<SelectedState> {
        /**
         * Called on the executor thread. The membership test runs later on the main thread, so a
         * subscriber removed after this post receives nothing.
         */
        override fun newState(state: SelectedState) {
            idlingResource.increment()
            val posted = Handler(Looper.getMainLooper()).post {
                if (this in subscriptions) {
                    sourceSubscriber.newState(state)
                }
                idlingResource.decrement()
            }
            // If the post is refused, the callback never runs, so the count is lowered here to
            // keep it balanced.
            if (!posted) idlingResource.decrement()
        }
    }

    /**
     * Subscribed directly without a wrapper, so the atomic state is updated on the executor thread
     * before any main-thread callback for that state runs.
     */
    private val stateWriter: StoreSubscriber<State> = object : StoreSubscriber<State> {
        override fun newState(state: State) {
            _state.set(state)
        }
    }

    /**
     * Placed after stateWriter because initializers run in source order, and earlier stateWriter
     * would still be null. Being the first queued message, it is subscribed before any dispatch is
     * processed.
     */
    init {
        enqueue(Message.Subscribe(stateWriter, null))
    }
}
