/*
 * Store state holding the action parameters of requests still pending.
 */
package com.garvira.android.flux.states

import com.garvira.android.flux.actions.ActionParams
import org.rekotlin.StateType

data class OfflineState(
    val pendingRequests: List<ActionParams> = listOf(),
) : StateType
