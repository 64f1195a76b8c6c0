/*
 * Immutable rekotlin state holding segmentations by key, a string-to-string formsMap and a
 * fetching set.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.Segmentation

import com.google.gson.annotations.Expose as Stable

import org.rekotlin.StateType

/**
 * Only fetching has Gson's Expose, aliased Stable.
 */
data class SegmentationsState(
    val objects: Map<String, Segmentation> = mapOf(),
    val formsMap: Map<String, String> = mapOf(),
    @field:Stable
    val fetching: Set<String> = setOf()
) : StateType
