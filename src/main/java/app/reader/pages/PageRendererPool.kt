/*
 * Builds one page renderer per asset id and caches it so that every caller asking for the same
 * asset shares a single build. obtain stores an AssetContext per id whose job runs doObtain.
 * doObtain fetches the asset through AssetFetcher, picks a reflowable or fixed-layout style from
 * the segmentation's layout mode, decrypts the content on the IO dispatcher and builds the
 * renderer. The renderer, a null or a failure reaches every awaiter through the context's
 * CompletableDeferred. evict drops one context and release drops all of them, cancelling their
 * deferreds and jobs.
 */
package app.reader.pages

import android.os.SystemClock
import android.widget.FrameLayout
import app.asset.Asset
import app.core.AppComponent
import com.garvira.android.assets.AssetSidecar
import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.models.Segmentation
import com.garvira.gutenberg.PageRenderer
import com.garvira.gutenberg.PageRendererBuilder
import com.garvira.gutenberg.PageRendererEventListener
import com.garvira.gutenberg.PageRendererSettings
import com.garvira.gutenberg.DeferredResource as PageResources
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Obtains and caches [PageRenderer] instances. One or more can exist at any one time with the
 * client delimiting their lifecycles.
 */
class PageRendererPool(
    private val formId: String,
    private val segmentation: Segmentation,
    private val rendererContainer: FrameLayout,
    private val pageRendererBuilder: PageRendererBuilder,
    private val baseRendererSettings: PageRendererSettings,
    private val reflowableStyle: PageRendererSettings.Style.Reflowable,
    private val fixedLayoutStyle: PageRendererSettings.Style.FixedLayout,
    private val resourceLoader: PageResources.ResourceLoader,
    private val coroutineScope: CoroutineScope
) : AppComponent {
    /**
     * The values are copied and the map is cleared first, so that no obtain call can find a
     * context that is being cancelled. Cancelling each deferred wakes its awaiting callers with a
     * CancellationException.
     */
    fun release() {
        val allAssetContexts = assetContexts.values.toList()
        assetContexts.clear()
        for (assetContext in allAssetContexts) {
            assetContext.pageRendererCompletable.cancel()
            assetContext.obtainJob.cancel()
        }
        assetFetcher.cancelAll()
    }

    suspend fun obtain(assetId: String): PageRenderer? {
        val assetContext = assetContexts[assetId]
        if (assetContext != null) {
            val completable = assetContext.pageRendererCompletable
            // A finished entry returns its renderer or null. getCompleted rethrows if the build
            // failed, so a failure stays cached until evict or release removes it.
            if (completable.isCompleted) {
                return completable.getCompleted()
            }
            if (completable.isActive) {
                return completable.await()
            }
            // Only a cancelled deferred reaches this line. Removing it lets getOrPut below start a
            // fresh build.
            assetContexts.remove(assetId)
        }
        return assetContexts.getOrPut(assetId) {
            val pageRendererCompletable = CompletableDeferred<PageRenderer?>()
            // UNDISPATCHED runs doObtain on the caller's thread up to its first suspension, before
            // getOrPut has stored the context. The deferred, not the job, is what callers await.
            val obtainJob = coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    // Hand the renderer, or the failure, to everyone awaiting this asset.
                    pageRendererCompletable.complete(doObtain(assetId))
                } catch (e: Throwable) {
                    // This also catches the CancellationException of a cancelled job, so awaiters
                    // fail instead of hanging.
                    pageRendererCompletable.completeExceptionally(e)
                }
            }
            AssetContext(pageRendererCompletable, obtainJob)
        }.pageRendererCompletable.await()
    }

    /**
     * Awaiting callers receive a CancellationException, and the next obtain for this id builds a
     * new renderer.
     */
    fun evict(assetId: String) {
        assetContexts.remove(assetId)?.let {
            it.pageRendererCompletable.cancel()
            it.obtainJob.cancel()
        }
    }

    /**
     * Returns null when the fetch throws, finds no asset, or decryption yields null. Exceptions
     * from build propagate to obtain's catch, which completes the deferred exceptionally.
     */
    private suspend fun doObtain(assetId: String): PageRenderer? {
        val asset = try {
            assetFetcher.fetch(assetId)
        } catch (e: Throwable) {
            return null
        } ?: return null
        val style = buildPageRendererStyle(asset)
        // copy keeps every base setting and replaces only the style.
        val settings = baseRendererSettings.copy(style = style)
        val assetContent = withContext(Dispatchers.IO) {
            asset.decryptToString()
        } ?: return null
        return pageRendererBuilder.build(
            assetContent,
            settings,
            rendererContainer,
            resourceLoader,
            RendererEventReporter(assetId)
        )
    }

    /**
     * Keeps the shared result together with the job producing it, so that both can be cancelled
     * together.
     */
    private data class AssetContext(
        val pageRendererCompletable: CompletableDeferred<PageRenderer?>,
        val obtainJob: Job
    )

    private val assetContexts: MutableMap<String, AssetContext> = mutableMapOf()
    private val assetFetcher = AssetFetcher()

    /**
     * For example, mode "pre-paginated" with a readable sidecar gives the fixed-layout style
     * carrying the sidecar's viewport. A missing or unreadable sidecar gives an empty-string
     * viewport instead.
     */
    private suspend fun buildPageRendererStyle(asset: Asset): PageRendererSettings.Style {
        val layout = segmentation.resources[asset.assetId]?.layout
        val layoutMode = layout?.mode
        when (layoutMode) {
            // null covers a missing resource entry, a missing layout or a missing mode.
            null, "reflowable" -> {
                return reflowableStyle
            }
            "pre-paginated" -> {
                val viewport = withContext(Dispatchers.IO) {
                    val sidecar = if (asset.sidecarFile.isFile) {
                        try {
                            AssetSidecar.readFrom(asset.sidecarFile)
                        } catch (e: IOException) {
                            eventReporter.logError("asset sidecar read failure", e)
                            null
                        }
                    } else {
                        null
                    }
                    sidecar?.viewport ?: ""
                }
                return fixedLayoutStyle.copy(viewport = viewport)
            }
            else -> {
                eventReporter.logError(
                    "unsupported resource layout mode",
                    metadata = mapOf("layout_mode" to layoutMode)
                )
                return reflowableStyle
            }
        }
    }

    private inner class AssetFetcher {
        private val pendingFetches = mutableMapOf<String, Deferred<Asset?>>()

        /**
         * Tries an existing pending fetch first, then the asset already held in store state, and
         * only then dispatches a new request.
         */
        suspend fun fetch(assetId: String): Asset? {
            val pendingFetch = pendingFetches[assetId]
            if (pendingFetch != null) {
                // A cancelled pending fetch is neither active nor completed, so it is dropped and
                // fetched again.
                if (pendingFetch.isActive || pendingFetch.isCompleted) {
                    return pendingFetch.await()
                } else {
                    pendingFetches.remove(assetId)
                }
            }
            store.state.reader.assets[assetId]?.let { return it }
            try {
                // The pending deferred is registered before the dispatch, so a concurrent fetch
                // for the same id joins it instead of sending a second request.
                return coroutineScope {
                    val fetchAssetRequest = ReaderRequests.FetchAsset(assetId, segmentation.id, formId)
                    val newPendingFetch = async { fetchAssetRequest.awaitCompletion() }
                    pendingFetches[assetId] = newPendingFetch
                    store.dispatch(fetchAssetRequest)
                    newPendingFetch.await()
                }
            } finally {
                // Runs on success, failure and cancellation, so no finished or dead deferred
                // remains in the map.
                pendingFetches.remove(assetId)
            }
        }

        /**
         * Cancelling each deferred makes its suspended fetch caller fail with a
         * CancellationException.
         */
        fun cancelAll() {
            for (pendingFetch in pendingFetches.values) {
                pendingFetch.cancel()
            }
            pendingFetches.clear()
        }
    }

    /**
     * Forwards renderer timing, warning and error events to eventReporter and tags each warning
     * and error with this renderer's asset id.
     */
    private inner class RendererEventReporter(private val assetId: String) : PageRendererEventListener {
        override fun start(marker: String) {
            eventReporter.startTimer(marker, SystemClock.uptimeMillis())
        }

        override fun end(marker: String) {
            eventReporter.endTimer(marker)
        }

        override fun reportWarning(
            name: String,
            cause: Throwable?,
            errorContext: Map<String, Number>?,
            metadata: Map<String, String>?
        ) {
            eventReporter.logWarning(
                name,
                cause,
                errorContext,
                buildMetadata(metadata)
            )
        }

        override fun reportError(
            name: String,
            cause: Throwable?,
            errorContext: Map<String, Number>?,
            metadata: Map<String, String>?
        ) {
            eventReporter.logError(
                name,
                cause,
                errorContext,
                buildMetadata(metadata)
            )
        }

        /**
         * Later puts overwrite earlier keys: store metadata first, then the renderer's, then
         * "asset". So an "asset" key from either source is replaced by assetId.
         */
        private fun buildMetadata(metadata: Map<String, String>?): Map<String, String> =
            mutableMapOf<String, String>().apply {
                putAll(store.state.readerEventMetadata)
                metadata?.let { this.putAll(it) }
                put("asset", this@RendererEventReporter.assetId)
            }
    }
}
