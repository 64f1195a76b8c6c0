/*
 * Reads the reader's form id from app state, then looks up whether that form is a sample and which
 * segmentation matches the reader's segmentation id. Each lookup gives null when its id is absent
 * from the map.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Segmentation

internal data class FetchBookProps(
        val formId: String?,
        val isSample: Boolean?,
        val segmentation: Segmentation?
) {
    companion object {
        fun fromState(state: AppState): FetchBookProps = FetchBookProps(
                state.reader.formId,
                state.forms.objects[state.reader.formId]?.sample,
                state.segmentations.objects[state.reader.segmentationId]
        )
    }
}
