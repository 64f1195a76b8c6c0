/*
 * Treats a null count as an exact count of zero.
 */
package com.garvira.android.models

fun RelativeCount?.orEmpty() = this ?: RelativeCount.eq(0)
