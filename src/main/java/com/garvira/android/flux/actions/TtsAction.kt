/*
 * Sealed set of text-to-speech actions with two stateless singleton cases.
 */
package com.garvira.android.flux.actions

import org.rekotlin.Action

sealed class TtsAction : Action {
    object OpenSystemSettings : TtsAction()
    object InstallTtsData : TtsAction()
}
