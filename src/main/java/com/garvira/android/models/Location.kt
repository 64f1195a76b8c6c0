/*
 * Holds a location as a type string and float coordinates.
 */
package com.garvira.android.models

data class Location(
    val type: String,
    val coordinates: List<Float>,
)
