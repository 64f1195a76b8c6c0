/*
 * Declares the action that holds a segmentation for the form with the given id.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.Segmentation
import org.rekotlin.Action

class SegmentationsActions {
    data class SetSegmentation(val formId: String, val segmentation: Segmentation): Action
}
