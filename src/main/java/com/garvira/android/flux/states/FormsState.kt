package com.garvira.android.flux.states

import com.garvira.android.models.Form
import com.garvira.android.models.FormSource
import com.garvira.android.models.ReadingContext
import org.rekotlin.StateType

/**
 * State of [Form] objects and their related data.
 *
 * @property objects Forms keyed by ID.
 * @property readers Reader IDs for each form.
 * @property readersCount Number of readers per form.
 * @property readingContexts Reading contexts attached to each form.
 * @property recommendations Recommended form IDs for each form.
 * @property downloadStates Download state of each form, keyed by form ID.
 * @property userFormSources Form sources for each user.
 */
data class FormsState(
    val objects: Map<String, Form> = emptyMap(),
    val readers: Map<String, List<String>> = emptyMap(),
    val readersCount: Map<String, Int> = emptyMap(),
    val readingContexts: Map<String, List<ReadingContext>> = emptyMap(),
    val recommendations: Map<String, List<String>> = emptyMap(),
    val downloadStates: Map<String, FormDownloadState> = emptyMap(),
    val userFormSources: Map<String, List<FormSource>> = emptyMap()
) : StateType {

    /**
     * Keeps only the entries whose form ID does not match [predicate];
     * reading contexts, download states and user form sources are left unchanged.
     */
    fun pruned(predicate: (String) -> Boolean): FormsState {
        // Only IDs present in objects can survive, so reader, count and recommendation entries for
        // a form missing from objects are dropped even when the predicate does not match them.
        val removedIds = objects.keys.filterNot(predicate)
        // Each membership check scans the ID list, so cost grows with forms times entries; copy
        // keeps the other maps as they are.
        return copy(
            objects = objects.filterKeys { it in removedIds },
            readers = readers.filterKeys { it in removedIds },
            readersCount = readersCount.filterKeys { it in removedIds },
            recommendations = recommendations.filterKeys { it in removedIds }
        )
    }
}
