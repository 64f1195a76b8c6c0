/*
 * Actions for switching to another user by id and for logging out.
 */
package com.garvira.android.flux.actions

import org.rekotlin.Action

class SuActions {
    data class SwitchUser(val targetUserId: String) : Action
    class Logout: Action
}
