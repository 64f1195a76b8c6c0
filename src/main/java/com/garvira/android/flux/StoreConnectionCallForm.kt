package com.garvira.android.flux

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import org.rekotlin.StateType
import org.rekotlin.StoreType

/**
 * [StoreType.connect] in the call form most of its callers use: `connect(store, owner, ...)`.
 */
@MainThread
fun <State : StateType, Props> connect(
    store: StoreType<State>,
    lifecycleOwner: LifecycleOwner,
    mapStateToProps: (State) -> Props,
    render: (newProps: Props, oldProps: Props?) -> Unit
): StoreConnection = store.connect(lifecycleOwner, mapStateToProps, render)
