// Stand-in for ReKotlin (org.rekotlin), which no registry serves here: the store, subscription and
// middleware types that the app's flux code uses, written from its callers. The store really
// reduces each action, runs it through the middleware chain and notifies its subscribers.
package org.rekotlin

/** Marker of everything that can be dispatched to a store. */
interface Action

/** Marker of a store's state. */
interface StateType

typealias DispatchFunction = (Action) -> Unit

/**
 * Gets the store's dispatch and state getter, then wraps the next dispatch function in the chain.
 */
typealias Middleware<State> = (DispatchFunction, () -> State?) -> (DispatchFunction) -> DispatchFunction

interface StoreSubscriber<StoreSubscriberStateType> {
    fun newState(state: StoreSubscriberStateType)
}

interface StoreType<State : StateType> {
    val state: State

    infix fun dispatch(action: Action)

    fun <S : StoreSubscriber<State>> subscribe(subscriber: S)

    fun <SelectedState, S : StoreSubscriber<SelectedState>> subscribe(
        subscriber: S,
        transform: ((Subscription<State>) -> Subscription<SelectedState>)?
    )

    fun <SelectedState> unsubscribe(subscriber: StoreSubscriber<SelectedState>)
}

/**
 * A stream of (old, new) state pairs; transforms hang further subscriptions off it that pass on
 * only what they let through.
 */
class Subscription<State> internal constructor() {
    private var observer: ((State?, State) -> Unit)? = null

    internal fun newValues(oldState: State?, newState: State) {
        observer?.invoke(oldState, newState)
    }

    internal fun observe(observer: (State?, State) -> Unit) {
        this.observer = observer
    }

    /** Passes on, for each new state, the part of it that [selector] picks out. */
    fun <Substate> select(selector: (State) -> Substate): Subscription<Substate> {
        val next = Subscription<Substate>()
        observe { oldState, newState -> next.newValues(oldState?.let(selector), selector(newState)) }
        return next
    }

    /** Passes a new state on unless [isRepeat] says it is the same as the one before it. */
    fun skipRepeats(isRepeat: (oldState: State, newState: State) -> Boolean): Subscription<State> {
        val next = Subscription<State>()
        observe { oldState, newState ->
            if (oldState == null || !isRepeat(oldState, newState)) {
                next.newValues(oldState, newState)
            }
        }
        return next
    }
}

class Store<State : StateType>(
    private val reducer: (Action, State) -> State,
    state: State,
    middleware: List<(DispatchFunction, () -> State) -> (DispatchFunction) -> DispatchFunction> = emptyList()
) : StoreType<State> {

    private class SubscriptionBox<State>(
        val subscription: Subscription<State>,
        val subscriber: StoreSubscriber<*>
    )

    private val subscriptions = mutableListOf<SubscriptionBox<State>>()

    /**
     * Every assignment notifies subscribers, even with an equal state; the library's store skips
     * repeats by default (automaticallySkipRepeats).
     */
    override var state: State = state
        private set(value) {
            val oldState = field
            field = value
            subscriptions.toList().forEach { it.subscription.newValues(oldState, value) }
        }

    private val dispatchFunction: DispatchFunction = middleware
        .asReversed()
        .fold({ action: Action -> this.state = reducer(action, this.state) }) { next, layer ->
            layer({ action -> dispatch(action) }, { this.state })(next)
        }

    /**
     * No guard against dispatching from inside the reducer, which the library's store rejects with
     * an exception.
     */
    override fun dispatch(action: Action) {
        dispatchFunction(action)
    }

    override fun <S : StoreSubscriber<State>> subscribe(subscriber: S) {
        subscribe(subscriber, null)
    }

    override fun <SelectedState, S : StoreSubscriber<SelectedState>> subscribe(
        subscriber: S,
        transform: ((Subscription<State>) -> Subscription<SelectedState>)?
    ) {
        // Subscribing again replaces the subscriber's earlier subscription, where the library
        // ignores a subscriber that is already subscribed.
        unsubscribe(subscriber)
        val source = Subscription<State>()
        @Suppress("UNCHECKED_CAST")
        val selected = transform?.invoke(source) ?: (source as Subscription<SelectedState>)
        selected.observe { _, newState -> subscriber.newState(newState) }
        subscriptions.add(SubscriptionBox(source, subscriber))
        // A new subscriber starts from the current state.
        source.newValues(null, state)
    }

    override fun <SelectedState> unsubscribe(subscriber: StoreSubscriber<SelectedState>) {
        subscriptions.removeAll { it.subscriber === subscriber }
    }
}
