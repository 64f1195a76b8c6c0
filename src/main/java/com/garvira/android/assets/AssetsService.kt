/*
 * Downloads form assets into app storage through a priority-ordered queue that a fixed pool of
 * worker coroutines drains. Callers add requests through the companion functions. enqueue removes
 * duplicate requests for the same asset, inserts the request by urgency, starts the pool on first
 * use and signals a conflated channel that idle workers wait on. Workers poll the shared list
 * under its lock. The download itself happens in tryDownloadAsset, which takes a lock file,
 * streams the response into temp files beside the target, renames them into place and returns
 * dependency ids from the headers. Clients learn each result through package-local broadcasts that
 * registerDownloadReceiver subscribes to.
 */
package com.garvira.android.assets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import app.asset.Asset
import app.asset.AssetException
import app.core.AppConfig
import app.core.AppHolder
import app.core.BuildType
import app.network.GarviraApiService
import com.garvira.android.app.MainApplication
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED
import okhttp3.ResponseBody
import org.koin.core.component.get
import retrofit2.Call
import com.garvira.android.assets.AssetsService.Command.DownloadRequest
import com.garvira.android.extensions.asDeferred
import com.garvira.android.extensions.copy
import com.garvira.android.extensions.xGarviraDependencies
import com.garvira.android.extensions.xGarviraPassword
import com.garvira.android.extensions.xGarviraViewport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import app.core.Logger
import analytics.AnalyticsTracker as EventReporter
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.util.LinkedList

/**
 * A prioritized, concurrent asset downloader.
 */
class AssetsService(
    val eventReporter: EventReporter
) {

    /**
     * Launches workers that all share one list. It must be the same list that enqueue and cancel
     * lock, because workers synchronize on it when polling.
     */
    class WorkerPool(val requestQueue: LinkedList<DownloadRequest>) {
        private val workers = mutableListOf<DownloadWorker>()
        private val workerJobs = mutableListOf<Job>()

        /**
         * Each call adds numWorkers more coroutines, each named by its index and each running at
         * FOREGROUND priority. enqueue guards the call with the started flag.
         */
        fun start(numWorkers: Int, scope: CoroutineScope, newRequestSignal: Channel<Unit>) {
            repeat(numWorkers) { index ->
                val worker = DownloadWorker("AssetsWorker$index", Priority.FOREGROUND).also { workers.add(it) }
                workerJobs.add(scope.launch {
                    worker.run(requestQueue, newRequestSignal)
                })
            }
        }
    }

    class DownloadWorker(val name: String, private val priority: Priority) {
        /**
         * run sets this for the duration of one request and clears it in finally, even on failure
         * or cancellation.
         */
        var currentRequest: DownloadRequest? = null
        var job: Job? = null

        private fun formatName(): String = "$name"

        /**
         * Returns an empty list when the asset is already cached, or when this worker is
         * BACKGROUND and another download holds the lock. Otherwise it returns the dependency ids
         * from the response headers. It runs on the IO dispatcher because the file and stream work
         * blocks.
         */
        @Throws(AssetException::class, IOException::class)
        suspend fun tryDownloadAsset(asset: Asset, service: AssetsService): List<String> = withContext(Dispatchers.IO) {
            var tempFile: File? = null
            var tempSidecarFile: File? = null
            var lockFile: File? = null

            try {
                // Both the data file and the sidecar must exist. The sidecar is renamed last, so a
                // half-finished install is not taken as cached.
                if (asset.file.isFile && asset.sidecarFile.isFile) {
                    if (debugLogging) Logger.log("${formatName()}: $asset available from cache")
                    return@withContext emptyList()
                }

                // The lock file and temp files are created in this directory, so it must exist
                // first.
                asset.file.parentFile?.mkdirs()

                lockFile = File("${asset.file.path}.lock")
                // createNewFile is atomic, so only one caller gets the lock. That caller clears
                // leftovers from an earlier interrupted download before writing new ones.
                if (lockFile.createNewFile()) {
                    // delete any files that may already exist
                    listOf(asset.file, asset.sidecarFile).forEach { file ->
                        if (file.isFile) {
                            file.delete()
                        }
                    }
                } else {
                    // Clearing the reference keeps this call's finally from removing a lock it
                    // does not own. Callers of any other priority go on to download anyway.
                    lockFile = null // file will be deleted by thread doing actual download.

                    if (debugLogging) Logger.log("${formatName()}: $asset already being downloaded")

                    if (priority == Priority.BACKGROUND) {
                        return@withContext emptyList()
                    }
                }

                if (debugLogging) Logger.log("${formatName()}: Downloading $asset")

                val httpCall = buildDownloadCall(asset)
                val result = httpCall.asDeferred().await()
                // Any non-2xx status ends the attempt with its code, and the finally still removes
                // the lock.
                if (!result.isSuccessful) throw AssetException.HttpException(result.code())

                // The token header is required. A missing header counts as not found, and an empty
                // one as an unknown error.
                val requestId = result.headers().xGarviraPassword ?: throw AssetException.NotFoundException()
                val requestIdBytes = requestId.toByteArray(Charsets.UTF_8)
                if (requestIdBytes.isEmpty()) throw AssetException.UnknownException()

                // Temp files live beside the target so the final rename stays within one
                // directory.
                tempFile = File.createTempFile("asset", ".tmp", asset.file.parentFile)
                (result.body()?.byteStream() ?: throw IllegalStateException("response has no body")).use { inputStream ->
                    BufferedOutputStream(tempFile.outputStream()).use { outputStream ->
                        // write the token prefixed by its length
                        outputStream.write(requestId.length)
                        // For token "abc" the file starts with byte 3, then the three token bytes,
                        // then the body. write(Int) keeps only the low eight bits of the length.
                        outputStream.write(requestIdBytes)

                        inputStream.copy(outputStream)
                        outputStream.flush()
                    }
                }
                // Rejects files of one byte or less before anything is renamed into place.
                validateDownloadedFile(tempFile)

                val headers = result.headers()

                val viewportInfo = headers.xGarviraViewport

                // The sidecar records the viewport header, which may be absent.
                val sidecar = AssetSidecar(viewportInfo)
                tempSidecarFile = File.createTempFile("sidecar", ".tmp", asset.file.parentFile)
                sidecar.writeTo(tempSidecarFile)

                // Lets cancellation take effect before the files are moved. If cancelled here, the
                // finally deletes both temp files and the asset stays uncached.
                yield()

                // Data file first, sidecar second, matching the cache check above that needs both.
                tempFile.renameTo(asset.file)
                tempSidecarFile.renameTo(asset.sidecarFile)

                if (debugLogging) Logger.log("${formatName()}: Downloaded $asset")

                // A missing dependencies header means no dependencies.
                return@withContext headers.xGarviraDependencies ?: emptyList()
            } finally {
                // Each cleanup is wrapped separately so that a failure removing the lock still
                // lets the temp files be removed. After a successful rename the temp paths no
                // longer exist.
                try {
                    lockFile?.delete()
                } catch (e: Throwable) {
                    service.eventReporter.reportError("lock asset file deletion failure", e)
                }

                try {
                    tempFile?.delete()
                    tempSidecarFile?.delete()
                } catch (e: Throwable) {
                    service.eventReporter.reportError("temp asset file deletion failure", e)
                }
            }
        }

        /** Takes the most urgent queued request whenever one is signalled, and downloads it. */
        suspend fun run(requestQueue: LinkedList<DownloadRequest>, newRequestSignal: Channel<Unit>) {
            // Runs until its coroutine is cancelled, which surfaces at receive or inside the
            // request.
            while (true) {
                // The lock pairs with enqueue and cancel, which edit the same list.
                val request = synchronized(requestQueue) { requestQueue.pollFirst() }
                if (request == null) {
                    // The signal is conflated, so many enqueues while a worker is busy wake it
                    // only once. The worker then drains the list before waiting again.
                    newRequestSignal.receive()
                    continue
                }
                currentRequest = request
                try {
                    runWorkerOuter(this, request)
                } finally {
                    currentRequest = null
                }
            }
        }

        /**
         * Downloads the requested asset and the assets it depends on, then tells the clients how
         * the requested asset came out.
         */
        suspend fun download(request: DownloadRequest) {
            // The outcome covers only the requested asset. The size reported is the installed data
            // file, including its token prefix.
            val outcome = try {
                // Unbounded, so sending the first asset never suspends.
                val channel = Channel<Asset>(UNLIMITED)
                channel.send(request.asset)
                processRequest(channel, Ref.IntRef(), this, request)
                Event.Outcome.Success(request.asset, request.asset.file.length())
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so the worker stops and no outcome is broadcast for it.
                throw e
            } catch (e: Throwable) {
                // Any other failure, including HTTP and IO errors, is logged with the asset and
                // becomes a Failure broadcast instead of ending the worker.
                instance.eventReporter.logError("asset download failure", e, null, mapOf("asset" to request.asset.toString()))
                Event.Outcome.Failure(request.asset)
            }
            instance.publish(outcome)
        }

        /**
         * Uses the singleton service for error reporting.
         */
        suspend fun collectSegmentIds(asset: Asset): List<String> = tryDownloadAsset(asset, instance)

        private fun buildDownloadCall(asset: Asset): Call<ResponseBody> =
            AppHolder.get<GarviraApiService>().getAssetForAndroid(asset.formId, asset.segmentationId, asset.assetId, "", "")

        /** The file holds the length byte and the token before the data, so it is never shorter. */
        private fun validateDownloadedFile(file: File) {
            if (file.length() <= 1) throw AssetException.UnknownException()
        }
    }

    /** What clients hear about a requested asset. */
    sealed class Event {
        sealed class Outcome(val asset: Asset) : Event() {
            class Success(asset: Asset, val sizeInBytes: Long) : Outcome(asset)
            class Failure(asset: Asset) : Outcome(asset)
        }
    }

    /**
     * Ordered most urgent first. Every worker shares it, and it is guarded by synchronizing on the
     * list itself.
     */
    private val requestQueue = LinkedList<DownloadRequest>()
    /**
     * Conflated: at most one pending signal is kept, so trySend never suspends and never fails for
     * lack of space.
     */
    private val newRequestSignal = Channel<Unit>(Channel.CONFLATED)
    private val workerPool = WorkerPool(requestQueue)
    /**
     * SupervisorJob keeps one worker's failure from cancelling the other. Workers start on Main,
     * and the download switches to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var started = false

    /** Queues the request in order of urgency; an asset already queued keeps its more urgent place. */
    private fun enqueue(request: DownloadRequest) {
        synchronized(requestQueue) {
            val queued = requestQueue.firstOrNull(DuplicateKeyPredicate(request))
            // Lower ordinal means more urgent, so a queued FOREGROUND request beats a new
            // BACKGROUND one. In that case the new request is dropped without a signal.
            if (queued != null && queued.priority <= request.priority) return
            // Removes the less urgent copy so the asset appears only once. Requests a worker has
            // already taken are not in the list and are not matched.
            requestQueue.removeAll(DuplicateKeyPredicateCopy(request))
            // Inserts after every request of equal or higher urgency, so equal priorities stay
            // first-in, first-out. Example: [A FOREGROUND, B BACKGROUND] plus C BACKGROUND_AUDIO
            // gives index 1 and [A, C, B].
            val index = requestQueue.indexOfFirst { it.priority > request.priority }
            if (index < 0) requestQueue.add(request) else requestQueue.add(index, request)
        }
        // Workers start lazily on the first accepted request.
        if (!started) {
            started = true
            workerPool.start(WORKER_COUNT, scope, newRequestSignal)
        }
        newRequestSignal.trySend(Unit)
    }

    /**
     * Removes only waiting requests. A download a worker has already taken runs to the end.
     */
    private fun cancel(predicate: (DownloadRequest) -> Boolean) {
        synchronized(requestQueue) { requestQueue.removeAll(predicate) }
    }

    /**
     * Broadcasts are limited to this app's package. Success also carries the file size under
     * "size".
     */
    private fun publish(outcome: Event.Outcome) {
        val context = MainApplication.instance
        val intent = Intent(if (outcome is Event.Outcome.Success) ACTION_COMPLETED else ACTION_FAILED)
            .setPackage(context.packageName)
            .putExtra("asset", outcome.asset)
        if (outcome is Event.Outcome.Success) intent.putExtra("size", outcome.sizeInBytes)
        context.sendBroadcast(intent)
    }

    companion object {
        private const val WORKER_COUNT = 2
        private const val ACTION_COMPLETED = "com.garvira.android.assets.DOWNLOAD_COMPLETED"
        private const val ACTION_FAILED = "com.garvira.android.assets.DOWNLOAD_FAILED"

        /**
         * Created lazily once. Every static entry point, and the workers' error reporting, goes
         * through it.
         */
        val instance: AssetsService by lazy { AssetsService(AppHolder.eventReporter) }

        /**
         * Read on each access, not cached.
         */
        val debugLogging: Boolean
            get() = AppConfig.buildEnvironment == BuildType.Debug

        fun getFormsRoot(): File = File(MainApplication.instance.filesDir, "forms")

        fun formDir(formId: String): File = File(getFormsRoot(), formId)

        /**
         * Assets live at filesDir/forms/formId/segmentationId/assetId.
         */
        fun assetFile(formId: String, segmentationId: String, assetId: String): File =
            File(File(formDir(formId), segmentationId), assetId)

        /**
         * Queues with no start ids; the context is not used.
         */
        fun requestDownload(context: Context, asset: Asset, priority: Priority) =
            instance.enqueue(DownloadRequest(asset, priority, emptySet()))

        /**
         * Returns the receiver untyped. The caller must keep it and pass the same object to
         * unregisterDownloadReceiver, which casts it back.
         */
        fun registerDownloadReceiver(context: Context, callback: (Event) -> Unit): Any =
            DownloadEventReceiver(callback).also {
                val filter = IntentFilter(ACTION_COMPLETED).apply { addAction(ACTION_FAILED) }
                // Not exported, so only broadcasts from inside the app reach it.
                ContextCompat.registerReceiver(context, it, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }

        fun unregisterDownloadReceiver(context: Context, receiver: Any) =
            context.unregisterReceiver(receiver as BroadcastReceiver)

        /**
         * Clears the whole queue; downloads already in progress are unaffected.
         */
        fun cancelAllDownloads(context: Context) = instance.cancel { true }

        fun cancelFormDownloads(context: Context, formId: String) = instance.cancel { it.asset.formId == formId }
    }

    sealed class Command {
        /**
         * Data-class equality also compares priority and startIds, so duplicate checks in the
         * queue use the asset-only predicates below instead.
         */
        data class DownloadRequest(val asset: Asset, val priority: Priority, val startIds: Set<Int>) : Command() {
        }
    }

    /**
     * Matches queued requests for the same asset, whatever their priority or start ids.
     */
    private class DuplicateKeyPredicate(private val request: DownloadRequest) :
        (DownloadRequest) -> Boolean {
        override fun invoke(queued: DownloadRequest): Boolean {
            return queued.asset == request.asset
        }
    }

    private class DuplicateKeyPredicateCopy(private val request: DownloadRequest) :
        (DownloadRequest) -> Boolean {
        override fun invoke(queued: DownloadRequest): Boolean {
            return queued.asset == request.asset
        }
    }

    /**
     * Declaration order is the urgency order: enqueue compares these by ordinal, and the first is
     * most urgent.
     */
    enum class Priority {
        FOREGROUND,
        BACKGROUND_AUDIO,
        BACKGROUND
    }
}
