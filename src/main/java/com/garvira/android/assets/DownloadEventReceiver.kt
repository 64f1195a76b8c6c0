/*
 * Converts download broadcasts into AssetsService outcome events and passes them to the
 * constructor's callback.
 */
package com.garvira.android.assets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.asset.Asset
import app.core.Logger

class DownloadEventReceiver(private val callback: (result: AssetsService.Event) -> Unit) :
    BroadcastReceiver() {

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent)  {

        // Throws IllegalStateException when the asset extra is missing; it is called only in the
        // two matching branches.
        fun getAsset(): Asset = checkNotNull(intent.getParcelableExtra<Asset>("asset"))

        // A missing size extra gives a Success with size 0; any other action is only logged.
        when (intent.action) {

            "com.garvira.android.assets.DOWNLOAD_COMPLETED" ->
                callback(AssetsService.Event.Outcome.Success(getAsset(), intent.getLongExtra("size", 0L)))

            "com.garvira.android.assets.DOWNLOAD_FAILED" ->
                callback(AssetsService.Event.Outcome.Failure(getAsset()))

            else ->
                Logger.i("Ignoring unexpected action ${intent.action}")

        }

    }

}
