/*
 * Records a playback position for an asset at a given time.
 */
package com.garvira.android.models

data class AudioPing(
        val assetId: String,
        val position: Long,
        val timestamp: EpochTimestamp
)
