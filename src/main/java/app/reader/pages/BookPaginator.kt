/*
 * Splits a book's spine assets into reader pages. A pool of page renderers lays out each asset,
 * and the metadata a renderer returns (page count, sentences, anchors) is stored per asset id.
 * That metadata tells the listener when a count changes and completes the deferreds that sentence
 * queries wait on. AssetPage objects call back into the paginator through a host delegate, which
 * tracks attached pages and evicts an asset's renderer once its last page detaches. Positions are
 * mapped to pages by obtaining the asset's renderer first, and assets outside the spine lead to a
 * FormPage cursor. The inner loader serves the renderer's resource requests from fetched,
 * decrypted assets, with a solid placeholder image when a sized image is slow.
 */
package app.reader.pages

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import app.asset.Asset
import app.core.AppComponent
import com.garvira.android.assets.AssetsService
import app.reader.pages.PageAdapter.Page
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.Segmentation
import com.garvira.android.models.SegmentationResource
import com.garvira.gutenberg.ContentElement.Sentence
import com.garvira.gutenberg.ContentMetadata
import com.garvira.gutenberg.DeferredResource as ContentResource
import com.garvira.gutenberg.PageRenderer
import com.garvira.gutenberg.PageRendererBuilder
import com.garvira.gutenberg.PageRendererSettings
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The maps and sets below are plain mutable collections without synchronization; the delegate, the
 * public methods and the resource loader all read and write them through this instance.
 */
class BookPaginator(
    val formId: String,

    val segmentation: Segmentation,
    val spine: List<String>,

    private val pageWidth: Int,
    private val pageHeight: Int,
    private val reflowableStyle: PageRendererSettings.Style.Reflowable,
    private val fixedLayoutStyle: PageRendererSettings.Style.FixedLayout,

    rendererContainer: FrameLayout,
    pageRendererBuilder: PageRendererBuilder,

    private val fragmentManager: FragmentManager,
    private val coroutineScope: CoroutineScope,
) : AppComponent {
    init {
        require(pageWidth>= 0)
        require(pageHeight>= 0)
    }

    /**
     * Called only from updatePageMetadata, when an asset's page count is first learned or changes.
     */
    interface PageChangeListener {
        fun onPagesChanged()
    }

    /**
     * Declared before rendererPool because the pool's initializer receives it; with the order
     * swapped, the pool would be built while this property is still null.
     */
    private val resourceLoader = ResourceLoader()
    private val rendererPool = PageRendererPool(
        formId,
        segmentation, rendererContainer,
        pageRendererBuilder,
        PageRendererSettings(
            pageWidth,
            pageHeight,
            structure = PageRendererSettings.Structure(
                contentBaseUrl = "glasset://",
                wordRegex = "/([^\\s-\u2013\u2014\u2015]+)/g",
            ),
        ),
        reflowableStyle,
        fixedLayoutStyle,
        resourceLoader,
        coroutineScope,
    )

    /**
     * Pages registered through pageDelegate.onAttached; used to decide eviction and to reach live
     * fragments for renderer reloads.
     */
    private val activePages = mutableSetOf<AssetPage>()
    /**
     * Absent until that asset's renderer has been obtained at least once.
     */
    private val pageIndices = mutableMapOf<String, Int>()
    /**
     * Created by whichever comes first, a sentence query or metadata arrival, so queries made
     * before layout wait until updatePageMetadata completes it.
     */
    private val sentenceJobs = mutableMapOf<String, CompletableDeferred<ContentMetadata>>()

    private val pageDelegate = object : AssetPage.AssetPageHost {
        override val fragmentManager: FragmentManager get() = this@BookPaginator.fragmentManager

        override fun onAttached(assetPage: AssetPage) {
            // Attaching a page that is already registered fails this check.
            check(assetPage !in activePages)
            activePages.add(assetPage)
        }

        override fun onDetached(assetPage: AssetPage) {
            if (activePages.remove(assetPage)) { // evict cache when no more pages used by asset
                // Eviction waits for the asset's last page: with pages 2 and 3 of one asset
                // attached, detaching 2 keeps the renderer and detaching 3 then evicts it.
                if (activePages.none { it.assetId == assetPage.assetId }) {
                    rendererPool.evict(assetPage.assetId)
                }
            }
        }

        // Null means the asset has not been laid out yet, not that it has no pages.
        override fun pageCount(assetId: String): Int? = pageIndices[assetId]

        override fun sentences(assetPage: AssetPage, startsOnPage: Boolean): Deferred<Sentence?> {
            // Shares the deferred that updatePageMetadata completes, so the async below suspends
            // until this asset's metadata is known.
            val job = sentenceJobs.getOrPut(assetPage.assetId) { CompletableDeferred() }
            return coroutineScope.async {
                job.await().findFirstSentenceOnPage(assetPage.pageIndex, startsOnPage)
            }
        }

        // Waits the same way as sentences, then looks up the last sentence on the page instead of
        // the first.
        override fun sentencesEnding(assetPage: AssetPage, endsOnPage: Boolean): Deferred<Sentence?> {
            val job = sentenceJobs.getOrPut(assetPage.assetId) { CompletableDeferred() }
            return coroutineScope.async {
                job.await().findLastSentenceOnPage(assetPage.pageIndex, endsOnPage)
            }
        }

        override fun spine(): List<String> = spine
        override fun progressFor(sentenceId: Int): Double? = segmentation.progressForSentenceId(sentenceId)
        override fun pseudoPageNumberFor(sentenceId: Int): Int? = segmentation.pseudoPageNumberForSentenceId(sentenceId)

        // Whatever the previous page, the page handed out after it is a form cursor built from it.
        override fun nextPageAfter(previousPage: AssetPage): FormPage? {
            return this@BookPaginator.createCursor(previousPage)
        }
    }

    /**
     * After this, page counts and sentence deferreds are rebuilt from scratch on the next renderer
     * obtain.
     */
    fun reset() {
        listener = null
        rendererPool.release()
        activePages.clear()
        pageIndices.clear()
        sentenceJobs.clear()
    }

    private var listener: PageChangeListener? = null

    fun setPageChangeListener(listener: PageChangeListener?) {
        this.listener = listener
    }

    val currentPage: Page? get() {
        // Points at the last page of the last spine asset, e.g. a count of 12 gives index 11;
        // while that count is unknown the index is Int.MAX_VALUE.
        return spine.lastOrNull()?.let { assetId ->
            val pageIndex = pageIndices[assetId]?.minus(1) ?: Int.MAX_VALUE
            AssetPage(assetId, pageIndex, pageDelegate)
        }
    }

    fun createCursor(previousPage: Page?): FormPage {
        return FormPage(
            formId = formId,
            previousPage = previousPage,
            fragmentManager = fragmentManager,
        )
    }

    /**
     * The listener fires only when the stored count differs, so re-obtaining an unchanged asset
     * stays silent; complete on an already completed deferred has no effect, so waiters keep the
     * first metadata.
     */
    private fun updatePageMetadata(assetId: String, metadata: ContentMetadata) {
        val numPages = metadata.pageCount
        if (pageIndices[assetId] != numPages) {
            pageIndices[assetId] = numPages
            listener?.onPagesChanged()
        }
        sentenceJobs.getOrPut(assetId) { CompletableDeferred() }.complete(metadata)
    }

    /**
     * Each successful obtain refreshes page metadata, so pageForPosition and sentencesInPages also
     * feed page counts and sentence waiters.
     */
    suspend fun obtainPageRenderer(assetId: String): PageRenderer? {
        return rendererPool.obtain(assetId)?.also {
            updatePageMetadata(assetId, it.metadata)
        }
    }

    suspend fun pageForPosition(position: ReaderPosition): Page? {
        val assetId = when (position) {
            is ReaderPosition.Sentence -> segmentation.assetForSentence(position.sentenceId)
            is ReaderPosition.Anchor -> position.assetId
            is ReaderPosition.Asset -> position.assetId
        }
        // An unresolvable sentence gives no page, while an asset outside the spine is not
        // paginated here and the reader moves on to a form cursor after the current last page.
        if (assetId == null) {
            return null
        } else if (!spine.contains(assetId)) {
            return createCursor(previousPage = currentPage)
        } else if (position is ReaderPosition.Asset) {
            return AssetPage(assetId, 0, pageDelegate)
        } else if (position is ReaderPosition.Anchor) {
            // An anchor resolves to the first page its element appears on; a missing renderer or
            // anchor falls back to page 0.
            val anchor = obtainPageRenderer(assetId)?.metadata?.anchors?.find {
                it.elementId == position.anchorName
            }
            val pageIndex = anchor?.firstPageIndex ?: 0
            return AssetPage(assetId, pageIndex, pageDelegate)
        } else {
            val sentencePosition = position as ReaderPosition.Sentence
            val metadata = obtainPageRenderer(assetId)?.metadata
            if (metadata != null) {
                // E.g. a sentence with firstPageIndex 4 lands on page 4 when
                // findFirstSentenceOnPage(4) returns it, on page 5 when only
                // findFirstSentenceOnPage(5) returns it, and on page 4 otherwise.
                metadata.findSentenceById(sentencePosition.sentenceId)?.let { sentence ->
                    val isFirstSentenceOnPage = sentence.sentenceId == metadata
                        .findFirstSentenceOnPage(sentence.firstPageIndex)
                        ?.sentenceId
                    if (isFirstSentenceOnPage) {
                        return AssetPage(assetId, sentence.firstPageIndex, pageDelegate)
                    } else {
                        val isFirstSentenceOnNextPage = sentence.sentenceId == metadata
                            .findFirstSentenceOnPage(sentence.firstPageIndex + 1)
                            ?.sentenceId
                        val pageIndex =
                            if (isFirstSentenceOnNextPage) sentence.firstPageIndex + 1
                            else sentence.firstPageIndex
                        return AssetPage(assetId, pageIndex, pageDelegate)
                    }
                } ?: run { // sentence not found
                    // An id past the asset's last sentence goes to its last page, e.g. a count of
                    // 9 gives index 8; an unknown id at or before the last one falls through to
                    // page 0.
                    metadata.sentences.lastOrNull()?.let { lastSentence ->
                        if (sentencePosition.sentenceId > lastSentence.sentenceId) { // last sentence
                            return AssetPage(assetId, metadata.pageCount - 1, pageDelegate)
                        }
                    }
                }
            }
            // Reached when no metadata is available, or the sentence lookup fails without the id
            // being past the end.
            return AssetPage(assetId, 0, pageDelegate)
        }
    }

    /**
     * Pages whose fragment is null are skipped.
     */
    fun releaseRenderers() {
        activePages.forEach { page ->
            page.fragment?.reloadRenderer()
        }
    }

    /**
     * Only asset pages carry sentences; other pages, or an asset whose renderer cannot be
     * obtained, give an empty list.
     */
    suspend fun sentencesInPages(page: Page): List<Sentence> {
        if (page !is AssetPage) return emptyList()
        return obtainPageRenderer(page.assetId)?.let {
            it.metadata.getSentencesOnPage(page.pageIndex)
        } ?: emptyList()
    }

    /**
     * Each openResource call starts its own load, but concurrent loads of one resource share a
     * single fetch through assetDeferreds until a load finishes and removes the entry.
     */
    inner class ResourceLoader : ContentResource.ResourceLoader {
        private val assetDeferreds: MutableMap<String, Deferred<Asset?>> = mutableMapOf()
        /**
         * Applies only to resources with an image width; once it elapses the renderer may get a
         * placeholder instead of the real bytes.
         */
        private var timeoutMillis = 50L
        var placeholderColor = Color.argb(255, 220, 220, 220)
            private set

        override fun openResource(resourceName: String): ContentResource? {
            // Names unknown to the segmentation return null at once without starting a fetch.
            val resource = segmentation.resources[resourceName] ?: return null
            val completable = CompletableDeferred<ByteArray>()

            // Any failure, including a missing or undecryptable asset, completes the resource
            // exceptionally, and the finally drops the cached fetch so the next open fetches
            // again.
            coroutineScope.launch {
                try {
                    loadAssetData(resourceName, resource, completable)
                } catch (e: Throwable) {
                    completable.completeExceptionally(e)
                } finally {
                    assetDeferreds.remove(resourceName)
                }
            }

            // Returned before the data is ready; the renderer waits on the completable.
            return ContentResource(resource.mime, completable)
        }

        private suspend fun loadAssetData(
            assetId: String,
            resource: SegmentationResource,
            completable: CompletableDeferred<ByteArray>
        ) {
            // A cancelled fetch left in the map is dropped, so getOrPut below starts a new fetch
            // instead of awaiting one that only throws.
            invalidateCache(assetId)

            val assetDeferred = getOrCreateAssetDeferred(assetId)
            // Only the width is checked here; generatePlaceholderData also needs positive width
            // and height and a JPEG or PNG mime, and when it returns null the code falls through
            // to waiting for the real data.
            val hasPlaceholderSize = resource.image?.width != null

            try {
                // Resources with a width: wait up to timeoutMillis, then fall back to a placeholder.
                // Other resources: no timeout or placeholder, wait for the actual data.
                if (hasPlaceholderSize) {
                    withTimeout(timeoutMillis) { assetDeferred.await() }
                } else {
                    assetDeferred.await()
                }
            } catch (_: TimeoutCancellationException) {
                // Only generate placeholder for resources with dimensions
                generatePlaceholderData(resource)?.let { placeholder ->
                    coroutineScope.launch {
                        // Once the real fetch finishes or fails, every attached page, not only
                        // those of this asset, has rendering suppressed and its renderer reloaded.
                        try {
                            assetDeferred.await()
                        } finally {
                            activePages.forEach { page ->
                                page.fragment?.let { v ->
                                    v.setRenderingSuppressed()
                                    v.reloadRenderer()
                                }
                            }
                        }
                    }
                    // Completing with the placeholder and returning skips the decrypt step below.
                    completable.complete(placeholder)
                    return
                }
            }

            // A null asset fails the resource, so the ContentResource does not wait forever.
            (assetDeferred.await() ?: throw Error("asset data unavailable")).let { asset ->
                withContext(Dispatchers.Default) {
                    // Decryption runs on Dispatchers.Default; a null result throws, and the catch
                    // in openResource fails the resource.
                    val bytes = asset.readDecrypted() ?: throw Error("cannot decrypt asset data")
                    completable.complete(bytes)
                }
            }
        }

        private fun invalidateCache(assetId: String) {
            assetDeferreds[assetId]?.takeIf { it.isCancelled }?.let {
                assetDeferreds.remove(assetId)
            }
        }

        private fun getOrCreateAssetDeferred(assetId: String): Deferred<Asset?> {
            // The fetch runs in the paginator's scope with foreground priority and is shared by
            // every load of this id while it stays in the map.
            return assetDeferreds.getOrPut(assetId) {
                coroutineScope.async {
                    assetsClient.fetchAsset(
                        assetId = assetId,
                        segmentationId = segmentation.id,
                        formId = formId,
                        priority = AssetsService.Priority.FOREGROUND,
                    )
                }
            }
        }

        /**
         * Gives null for missing or non-positive dimensions or a mime such as image/gif; otherwise
         * a width-by-height RGB_565 bitmap filled with placeholderColor, encoded in the resource's
         * own format so the declared mime still matches.
         */
        private suspend fun generatePlaceholderData(resource: SegmentationResource): ByteArray? {
            if (resource.image?.width != null && resource.image.width > 0 &&
                resource.image.height != null && resource.image.height > 0
            ) {
                return withContext(Dispatchers.Default) {
                    when (resource.mime.lowercase()) {
                        "image/jpeg", "image/jpg" -> Bitmap.CompressFormat.JPEG
                        "image/png" -> Bitmap.CompressFormat.PNG
                        else -> return@withContext null
                    }.let { format ->
                        Bitmap
                            .createBitmap(resource.image.width, resource.image.height, Bitmap.Config.RGB_565)
                            .apply { eraseColor(placeholderColor) }
                            .let { bitmap -> ByteArrayOutputStream()
                                .use {
                                    // Quality 0 gives the smallest JPEG and PNG ignores it; a
                                    // failed compress throws, which reaches openResource's catch
                                    // and fails the resource.
                                    if (!bitmap.compress(format, 0, it)) {
                                        throw Error()
                                    }
                                    it.toByteArray()
                                }
                            }
                    }
                }
            }
            return null
        }
    }
}
