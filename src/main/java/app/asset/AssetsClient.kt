package app.asset

import android.content.Context
import android.os.Environment
import app.core.AppComponent
import app.core.AppConfig
import app.core.BuildType
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.checkMainThread
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.states.FormDownloadState
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.core.Logger

/**
 * Client for fetching and managing assets.
 */
class AssetsClient(private val context: Context) : AppComponent {

    //region State

    /**
     * Pending downloads, keyed by asset.
     */
    private val pendingDownloads = mutableMapOf<Asset, CompletableDeferred<AssetsService.Event.Outcome>>()

    /**
     * Service client registration proxy object.
     */
    private var serviceClient: Any? = null

    //endregion

    //region Public

    /**
     * Cancel all asset requests for all forms.
     */
    fun cancelAllDownloads() {
        checkMainThread()
        if (isDebugEnabled()) Logger.log("Cancelling all pending asset downloads")

        // Cancel all active downloads
        val allDownloads = pendingDownloads.toMap()
        // The map is copied and cleared before any deferred is cancelled, so a waiter woken by the
        // cancellation finds no stale entry for its asset and a new fetch creates a fresh
        // deferred.
        pendingDownloads.clear()
        for ((_, deferred) in allDownloads) {
            deferred.cancel()
        }
        AssetsService.cancelAllDownloads(context)

        // Clear all downloaded assets
        if (isDebugEnabled()) Logger.log("Deleting all cached assets")
        val cacheRoot = AssetsService.getFormsRoot()
        val destinations = mutableListOf<File>()
        do {
            // Picks the first free sibling name, e.g. "forms.deleted0", then "forms.deleted1" if
            // that exists. Every name tried is kept, so leftovers from earlier runs that were
            // never deleted are also cleaned up below.
            destinations += File(cacheRoot.parentFile, "${cacheRoot.name}.deleted${destinations.size}")
        } while (destinations.last().exists())
        // Renaming first makes the cache disappear at once, so a fetch started right after never
        // sees half-deleted files. The slow recursive delete then runs off the main thread.
        cacheRoot.renameTo(destinations.last())

        // Delete old assets in low-priority job
        GlobalScope.launch(Dispatchers.IO) {
            for (file in destinations) {
                file.deleteRecursively()
            }
        }
    }

    /**
     * Cancel all asset requests for the specified form.
     *
     * @param formId form ID
     */
    fun cancelFormDownloads(formId: String) {
        checkMainThread()
        if (isDebugEnabled()) Logger.log("Cancelling pending asset downloads for form $formId")

        // Cancel active downloads
        for (asset in pendingDownloads.keys.filter { it.formId == formId }) {
            // Removing the entry before cancelling keeps a later releaseDownload for this asset
            // from completing a deferred that has already been cancelled.
            pendingDownloads.remove(asset)?.cancel()
        }
        AssetsService.cancelFormDownloads(context, formId)

        // Clear cached assets
        if (isDebugEnabled()) Logger.log("Deleting all cached assets for form $formId")
        val cacheLocation = AssetsService.formDir(formId)
        val destinations = mutableListOf<File>()
        do {
            // Same naming scheme as for the whole cache, applied to one form directory, e.g.
            // "<formId>.deleted0".
            destinations += File(cacheLocation.parentFile, "${cacheLocation.name}.deleted${destinations.size}")
        } while (destinations.last().exists())
        cacheLocation.renameTo(destinations.last())

        // Delete old assets in low-priority job
        GlobalScope.launch(Dispatchers.IO) {
            for (file in destinations) {
                file.deleteRecursively()
            }
        }

        // Clear download state
        store.dispatch(FormsActions.ClearFormDownloadState(formId))
    }

    /**
     * Fetch an asset.
     *
     * @param assetId asset ID
     * @param segmentationId cache segmentation ID
     * @param formId form ID
     * @param priority download priority
     * @return downloaded asset metadata, or null if the download failed
     */
    suspend fun fetchAsset(assetId: String, segmentationId: String, formId: String, priority: AssetsService.Priority): Asset? {
        checkMainThread()
        val file = AssetsService.assetFile(formId, segmentationId, assetId)
        val asset = Asset(formId, segmentationId, assetId, file)

        // Return the asset if already cached
        if (asset.file.isFile && asset.sidecarFile.isFile) {
            if (isDebugEnabled()) Logger.log("$asset available from cache")
            return asset
        }

        // Create folder for the form
        val formDir = AssetsService.formDir(formId)
        try {
            if (!formDir.exists()) {
                // If the directory doesn't exist, try to create it
                formDir.mkdirs()
            }
        } catch (e: IOException) {
            eventReporter.logError("create form dir error", e)
        }

        // Get or create the pending download
        val deferred = pendingDownloads.getOrPut(asset) { CompletableDeferred() }

        // Register the client if not already registered
        if (serviceClient == null) {
            if (isDebugEnabled()) Logger.log("Registering client")
            serviceClient = AssetsService.registerDownloadReceiver(context, ::onServiceEvent)
        }

        // Block until download completes
        if (isDebugEnabled()) Logger.log("Requesting download for $asset ($priority)...")
        // Only foreground requests hold a token. It is released in the finally block, so it is
        // balanced even when the wait is cancelled.
        val token = if (priority == AssetsService.Priority.FOREGROUND) createForegroundToken() else null
        token?.increment()
        var outcome: AssetsService.Event.Outcome
        AssetsService.requestDownload(context, asset, priority)
        try {
            outcome = deferred.await()
        } catch (exception: CancellationException) {
            // Job was cancelled while downloading
            if (isDebugEnabled()) Logger.log("Job cancelled while fetching $asset ($priority)")
            // Rethrown so structured cancellation reaches the caller; the pending entry is left
            // for the service outcome or a cancel call to remove.
            throw exception
        } finally {
            token?.decrement()
        }
        return when (outcome) {
            is AssetsService.Event.Outcome.Success -> {
                if (isDebugEnabled()) Logger.log("Fetched $asset ($priority)")
                // Download state is recorded only on success; a failure returns null and leaves
                // the store unchanged.
                store.dispatch(FormsActions.UpdateFormDownloadState(formId, segmentationId, assetId, outcome.sizeInBytes))
                asset
            }
            is AssetsService.Event.Outcome.Failure -> {
                if (isDebugEnabled()) Logger.log("Failed to fetch $asset ($priority)")
                null
            }
        }
    }

    /**
     * List cached assets for all forms, indexed by form ID.
     *
     * @return download state for each form
     */
    fun listDownloadStates(): Map<String, FormDownloadState> {
        checkMainThread()
        val result = mutableMapOf<String, FormDownloadState>()
        try {
            // listFiles returns null when the root is missing or unreadable, which gives an empty
            // result rather than an error.
            val formDirs = AssetsService.getFormsRoot().listFiles { file -> file.isDirectory } ?: emptyArray()
            for (formDir in formDirs) {
                val formId = formDir.name
                val segmentDirs = formDir.listFiles { file -> file.isDirectory } ?: emptyArray()
                val files = segmentDirs.map { it.name to (it.listFiles { file -> file.isFile }
                    ?.map { it.name }?.toSet() ?: emptySet()) }.toMap()
                // Asset IDs from all segments are merged into one map. An asset ID present in
                // several segments keeps the size from whichever segment is folded last.
                val assetSizes = files.entries.fold(emptyMap<String, Long>()) { m, (segmentationId, assetIds) ->
                    m + assetIds.fold(mutableMapOf()) { map, assetId ->
                        map[assetId] = try {
                            AssetsService.assetFile(formId, segmentationId, assetId).length()
                        } catch (e: IOException) {
                            eventReporter.logError("get asset size error", e)
                            // A size that cannot be read is counted as 0 so one bad file does not
                            // drop the whole form.
                            0L
                        }
                        map
                    }
                }
                result[formId] = FormDownloadState(
                        assets = files,
                        assetSizesInBytes = assetSizes
                )
            }
        } catch (e: IOException) {
            eventReporter.logError("list all download states error", e)
            return emptyMap()
        }
        return result
    }

    /**
     * Remove any stale assets on disk.
     */
    fun cleanupStaleFiles() {
        checkMainThread()

        // Create the folder if it doesn't already exist
        val formsRoot = AssetsService.getFormsRoot()
        if (!formsRoot.exists()) formsRoot.mkdirs()

        // Remove temp and lock files left behind by failed downloads
        val formDirs = formsRoot.listFiles { file -> file.isDirectory }
        if (formDirs != null) {
            for (formDir in formDirs) {
                val segmentDirs = formDir.listFiles { file -> file.isDirectory }
                if (segmentDirs != null) {
                    for (dir in segmentDirs) {
                        val files = dir.listFiles()
                        if (files != null) {
                            for (file in files) {
                                // Only ".tmp" and ".lock" files are removed; completed assets and
                                // their sidecars in the same directory are kept.
                                if (file.isFile && (file.name.endsWith(".tmp") || file.name.endsWith(".lock"))) {
                                    try {
                                        file.delete()
                                    } catch (e: IOException) {
                                        eventReporter.logError("assets cleanup failure", e, null, mapOf("file" to file.path))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Migrate the previous asset root folder
        migrateLegacyAssets()
    }

    //endregion

    //region Actions

    /**
     * Handle an event from the assets service.
     *
     * @param event event to handle
     */
    private fun onServiceEvent(event: AssetsService.Event) {
        // Mark the download as completed
        when (event) {
            is AssetsService.Event.Outcome -> {
                releaseDownload(event)
            }
        }
    }

    /**
     * Release the pending download.
     */
    private fun releaseDownload(event: AssetsService.Event.Outcome) {
        checkMainThread()
        // An outcome for an asset that has no pending entry, such as one already cancelled, is
        // ignored.
        pendingDownloads.remove(event.asset)?.complete(event)
        // The receiver is unregistered only once nothing is pending; the next fetchAsset registers
        // it again.
        if (pendingDownloads.isEmpty()) {
            // Unregister client if all downloads complete
            serviceClient?.let {
                AssetsService.unregisterDownloadReceiver(context, it)
                if (isDebugEnabled()) Logger.log("Unregistered client")
            }
            serviceClient = null
        }
    }

    /**
     * Migrate legacy asset files to new structure.
     */
    private fun migrateLegacyAssets() {
        try {
            val legacyRoot = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "forms")
            if (legacyRoot.isDirectory) {
                if (isDebugEnabled()) Logger.log("Moving downloaded asset files from $legacyRoot to ${AssetsService.getFormsRoot()}")

                // Move all old forms to a temporary directory
                val tempDir = File(legacyRoot.parentFile, "forms.migrated")
                // The legacy tree is renamed first so it is not found again on a later run, even
                // if the copy below is interrupted.
                legacyRoot.renameTo(tempDir)

                // Copy legacy folders to new form root
                for (formDir in tempDir.listFiles { file -> file.isDirectory } ?: emptyArray()) {
                    val formRoot = AssetsService.formDir(formDir.name)
                    // A form that already exists under the new root is never overwritten by legacy
                    // data.
                    if (!formRoot.exists()) {
                        formRoot.parentFile?.mkdirs()
                        // Copying into a ".tmp" sibling and renaming it at the end means the form
                        // directory only appears once it is complete. A staging directory left
                        // behind by an interrupted run is removed first.
                        val stagingDir = File(formRoot.parentFile, "${formRoot.name}.tmp")
                        stagingDir.deleteRecursively()
                        formDir.copyRecursively(stagingDir, overwrite = false)
                        stagingDir.renameTo(formRoot)
                    }
                }

                // Delete legacy asset files in background job
                GlobalScope.launch(Dispatchers.Default) {
                    tempDir.deleteRecursively()
                }
            }
        } catch (t: Throwable) {
            // Any failure is only logged so migration can never break the cleanup that calls it.
            eventReporter.logError("assets migration failure", t)
        }
    }

    //endregion

    /** Foreground waits count as the app's pending work. */
    private fun createForegroundToken() = appIdlingResource

    private companion object {
        /**
         * Check whether debug logging is enabled.
         *
         * @return true if debug logging is enabled
         */
        private fun isDebugEnabled() = AppConfig.buildEnvironment == BuildType.Debug
    }

}
