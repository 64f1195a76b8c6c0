// Part of the ReKotlin stand-in (see ReKotlin.kt): Subscription.select, with which subscribers
// narrow the state they observe to one part of it.
package org.rekotlin

/** Passes on, for each new state, the part of it that [selector] picks out. */
fun <State, Substate> Subscription<State>.select(selector: (State) -> Substate): Subscription<Substate> {
    val next = Subscription<Substate>()
    observe { oldState, newState -> next.newValues(oldState?.let(selector), selector(newState)) }
    return next
}
