/*
 * Tracks segmentations by form: a set of form ids being fetched, a map of segmentations keyed by
 * their own id, and a map from form id to segmentation id. A fetch request marks the form as
 * fetching, and the matching SetSegmentation clears that mark, stores the object and links the
 * form to it. Clearing a form removes both the link and the stored object.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.actions.SegmentationsActions
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.SegmentationsState
import com.garvira.android.models.Segmentation
import org.rekotlin.Action

object SegmentationsReducer {
fun reduceSegmentations(action: Action, state: AppState): SegmentationsState = when (action) {
    is SegmentationsRequests.Fetch -> {
        state.segmentations.copy(fetching = state.segmentations.fetching.plus(action.formId))
    }
    is SegmentationsActions.SetSegmentation -> {
        // The fetching mark is removed before the object is stored, and the form link is added
        // afterwards on the returned copy.
        putSegmentation(action.segmentation.id, action.segmentation, state.segmentations.copy(
            fetching = state.segmentations.fetching.minus(action.formId)
        )).let { it.copy(
            formsMap = it.formsMap.plus(action.formId to action.segmentation.id)
        ) }
    }

    is FormsActions.ClearForm -> {
        // A form with no linked segmentation leaves the state unchanged.
        state.segmentations.formsMap[action.formId]?.let { segmentationId ->
            state.segmentations.copy(
                formsMap = state.segmentations.formsMap.minus(action.formId),
                objects = state.segmentations.objects.minus(segmentationId)
            )
        } ?: state.segmentations
    }

    is AuthActions.SetAuth -> SegmentationsState(emptyMap(), emptyMap(), emptySet())

    else -> state.segmentations
}

/**
 * Storing under an existing id replaces the earlier segmentation.
 */
private fun putSegmentation(id: String, newSegmentation: Segmentation, state: SegmentationsState): SegmentationsState
    = state.copy(objects = state.objects.plus(id to newSegmentation))
}
