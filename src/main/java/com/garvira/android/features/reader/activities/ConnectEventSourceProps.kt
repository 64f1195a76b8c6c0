/*
 * Gathers the reader's form id, reading context, session id and segmentation id from app state
 * into one value, plus the archived flag of the course that the reading context points at. Being a
 * data class, two snapshots are equal when all five fields match.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext

internal data class ConnectEventSourceProps(
        val formId: String?,
        val readingContext: ReadingContext?,
        val sessionId: String?,
        val isCourseArchived: Boolean?,
        val segmentationId: String?
) {
    companion object {
        fun fromState(state: AppState): ConnectEventSourceProps = ConnectEventSourceProps(
                state.reader.formId,
                state.reader.readingContext,
                state.reader.sessionIdentifier,
                state.courses.courses[state.reader.readingContext?.courseId]?.archived,
                state.reader.segmentationId
        )
    }
}
