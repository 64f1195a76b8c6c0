package com.garvira.android.assets

import app.asset.Asset
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

/**
 * Takes assets from the channel, collects their segment ids and sends an asset for each segment back into the channel.
 */
suspend fun processRequest(channel: Channel<Asset>, inFlight: Ref.IntRef, worker: AssetsService.DownloadWorker, request: AssetsService.Command.DownloadRequest): Unit {
    for(requestedAsset in channel) {
        // The counter is raised before segments are collected, so a concurrent asset that finds no
        // segments cannot close the channel while this one is still running.
        ++inFlight.element
        try {
            val segmentIds: List<String> = worker.collectSegmentIds(requestedAsset)
            // Each segment asset is sent back into the same channel and gets its own segment
            // lookup.
            for (segmentId in segmentIds) {
                // File the segment is downloaded to
                val assetFile = AssetsService.assetFile(request.asset.formId, request.asset.segmentationId, segmentId)

                // Enqueue the segment's asset
                channel.send(Asset(request.asset.formId, request.asset.segmentationId, segmentId, assetFile))
            }
            // Close the channel once the last asset in flight yields no segments and nothing is left queued
            if (segmentIds.none() && inFlight.element == 1 && channel.isEmpty) {
                // Closing ends the for loop over the channel, so processRequest returns.
                channel.close()
            }
        } finally {
            // Decrement counter
            --inFlight.element
        }
    }
}
