/*
 * Wraps optional audio content as a store state slice, null by default.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.AudioContent
import org.rekotlin.StateType

data class AudioContentState(val audioContent: AudioContent? = null) : StateType
