/*
 * Declares the ReKotlin actions that set, update and clear the audio content state held by the
 * store.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.AudioContent

import org.rekotlin.Action

class AudioActions {
    data class SetAudioContent(val content: AudioContent) : Action
    data class SetAudioContentState(val audioContentState: AudioContent.State) : Action
    data class SetQuoteIdToAudioAnnotationState(val quoteId: String) : Action
    data class SetAudioContentFilename(val audioContentState: AudioContent.State, val filename: String) : Action
    /**
     * A plain class rather than a data class, so it has no payload and two instances are not
     * equal.
     */
    class ClearAudioContent : Action
}
