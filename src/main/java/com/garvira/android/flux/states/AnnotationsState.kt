/*
 * Holds annotations keyed by string and lists of their replies keyed by string, both empty by
 * default.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.Annotation
import com.garvira.android.models.AnnotationReply
import org.rekotlin.StateType

data class AnnotationsState(
  val annotations: Map<String, Annotation> = emptyMap(),
  val replies: Map<String, List<AnnotationReply>> = emptyMap()
) : StateType
