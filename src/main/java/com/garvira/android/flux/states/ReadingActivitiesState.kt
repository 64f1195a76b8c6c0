/*
 * Holds, for the ReKotlin store, reading-activity lists keyed by their params, initially empty.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityParams
import org.rekotlin.StateType

data class ReadingActivitiesState(
  val readingActivities: Map<ReadingActivityParams, List<ReadingActivity>> = emptyMap(),
) : StateType
