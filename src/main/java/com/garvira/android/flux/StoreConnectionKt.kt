/*
 * Entry point that binds this store to a lifecycle owner; the returned connection starts observing
 * the owner at once, so call it on the main thread.
 */
package com.garvira.android.flux

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import org.rekotlin.StateType
import org.rekotlin.StoreType

@MainThread
fun <State : StateType, Props> StoreType<State>.connect(
        owner: LifecycleOwner,
        @AnyThread mapStateToProps: (State) -> Props,
        @MainThread render: (newProps: Props, oldProps: Props?) -> Unit): StoreConnection {
    return StoreConnectionImpl(owner, this, mapStateToProps, render)
}
