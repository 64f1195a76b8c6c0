/*
 * ReKotlin actions: Enqueue carries a single ActionParams, while Dequeue carries a list of them.
 */
package com.garvira.android.flux.actions

import org.rekotlin.Action

class OfflineActions {

    data class Enqueue(val actionParams: ActionParams) : Action
    data class Dequeue(val actionParams: List<ActionParams>) : Action
}
