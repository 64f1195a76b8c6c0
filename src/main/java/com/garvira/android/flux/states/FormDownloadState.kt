/*
 * Holds per-key asset sets and byte sizes, both empty by default.
 */
package com.garvira.android.flux.states

data class FormDownloadState(
    val assets: Map<String, Set<String>> = mapOf(),
    val assetSizesInBytes: Map<String, Long> = mapOf()
)
