/*
 * Keeps a server-sent events stream open while a lifecycle owner is started, handing each parsed
 * event to a subclass. Start and stop events from the owner create or interrupt a single daemon
 * worker thread. The worker field is the shared state, and a thread keeps looping only while it is
 * still that worker. Each loop opens a call from newCall with retries and parses the stream until
 * it fails or ends, then reconnects. Subclasses supply the request and receive events through
 * onEvent, which runs on the worker thread.
 */
package app.network

import analytics.AnalyticsTracker
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.core.AppConfig
import app.core.BuildType
import com.garvira.android.extensions.assertThread
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.extensions.readBodyString
import app.core.Logger
import okhttp3.ResponseBody
import okio.BufferedSource
import org.koin.core.component.KoinComponent
import retrofit2.Call
import retrofit2.Response
import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException

abstract class EventSourceClient(
    private val owner: LifecycleOwner,
    private val name: String,
) : KoinComponent {

    private var worker: WorkerThread? = null
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> startWorker()
            Lifecycle.Event.ON_STOP -> stopWorker()
            else -> Unit
        }
    }

    init {
        owner.lifecycle.addObserver(lifecycleObserver)
    }

    private val isDebug get() = AppConfig.buildEnvironment == BuildType.Debug

    private val eventReporter get() = getKoin().get<AnalyticsTracker>()

    /**
     * Resolved from Koin on each access rather than held, so every connection attempt looks the
     * service up again.
     */
    private val client get() = getKoin().get<GarviraApiService>()

    private fun startWorker() = assertThread {
        if (isDebug) Logger.debug("$name: Connecting")
        // A second start while a worker exists does nothing, so at most one worker is tracked.
        if (worker != null) return@assertThread
        WorkerThread("$name Worker")
            .also { worker = it }
            .start()
    }

    private fun stopWorker() = assertThread {
        // The field is cleared before interrupting, so the old thread's run loop sees it is no
        // longer the worker and exits. join waits at most 100 ms, so a thread stuck in a blocking
        // read may outlive this call.
        worker.also { worker = null }?.run {
            if (isDebug) Logger.info("${this@EventSourceClient.name}: Interrupting worker thread")
            interrupt()
            join(100)
            if (isDebug) Logger.info("${this@EventSourceClient.name}: Joined worker thread")
        }
    }

    /**
     * Uses the same assertThread guard as start and stop, since the worker field is read and
     * written without locking.
     */
    fun close() = assertThread {
        if (isDebug) Logger.debug("$name: Closing")
        owner.lifecycle.removeObserver(lifecycleObserver)
        stopWorker()
    }

    protected abstract fun newCall(dragonstoneClient: GarviraApiService): Call<ResponseBody>
    protected abstract fun onEvent(id: String?, event: String?, data: String)

    private inner class WorkerThread(name: String) : Thread() {

        init {
            isDaemon = true
            setName(name)
        }

        private fun connectWithRetry(): Response<ResponseBody> {
            // Starts at 100 ms and grows by 1.5 per failed attempt, capped at one minute: 100,
            // 150, 225 ms and so on.
            var backoff = ExponentialBackoffDelay(100L, 60_000L)
            while (true) {
                val call = newCall(client)
                if (isDebug) Logger.info("$name: Connecting to ${call.request().url}...")
                try {
                    return call.execute()
                } catch (e: InterruptedException) {
                    throw e
                } catch (e: InterruptedIOException) {
                    throw e
                } catch (e: IOException) {
                    // Unknown host failures are only logged locally; other I/O errors are also
                    // reported to analytics.
                    if (e is UnknownHostException) {
                        Logger.warn(e, "Failed to connect")
                    } else {
                        eventReporter.logError(
                            eventName = "eventsource connect error",
                            exception = e,
                            metadata = mapOf(
                                "name" to name,
                                "url" to call.request().url.toString(),
                            ),
                        )
                    }
                    // sleep can throw InterruptedException, which leaves this method and is
                    // handled in run.
                    sleep(backoff.delayMs)
                    backoff = backoff.next()
                }
            }
        }

        // Reads server-sent events; an empty line ends the current event
        private fun processInput(source: BufferedSource) {
            var id: String? = null
            var event: String? = null
            var data: StringBuilder? = null

            fun reset() {
                id = null
                event = null
                data = null
            }

            if (isDebug) Logger.info("$name: Processing input...")

            while (true) {
                // The strict read throws EOFException when the stream ends without a newline, so
                // this loop never returns normally and ends only by an exception.
                val line = source.readUtf8LineStrict()
                if (line.isEmpty()) {
                    if (id != null || event != null || data != null) {
                        onEvent(id, event, data.toString())
                    }
                    reset()
                    continue
                }

                val indexOf = line.indexOf(':')
                // A line starting with a colon is a comment in the event stream format and is
                // ignored.
                if (indexOf == 0) {
                    continue
                }

                val name = if (indexOf >= 0) line.substring(0, indexOf) else line
                // The whole value is trimmed, so "data: a b " gives "a b"; a line with no colon is
                // a field name with an empty value.
                val value = if (indexOf >= 0) line.substring(indexOf + 1).trim() else ""

                when (name) {
                    "id" -> id = value
                    "event" -> event = value
                    "data" -> {
                        // Several data lines are joined with newlines: "data: a" then "data: b"
                        // deliver "a\nb".
                        if (data == null) {
                            data = StringBuilder(value)
                        } else {
                            data!!.append('\n').append(value)
                        }
                    }
                    else -> Unit
                }
            }
        }

        override fun run() {
            if (isDebug) Logger.debug("$name: Start")
            // This outer back-off, from 3 s up to a minute, applies only to unexpected errors and
            // keeps growing across reconnects of this thread.
            var backoff = ExponentialBackoffDelay(3000L, 60_000L)
            // Loops until stopWorker replaces the worker field, so a stale thread exits at its
            // next check.
            while (currentThread() == worker) {
                try {
                    val response = connectWithRetry()
                    if (!response.isSuccessful) {
                        throw IOException("HTTP status ${response.code()} ${response.errorBody()?.let(::readBodyString)}")
                    }
                    // use closes the source once processInput throws at end of stream; a null body
                    // becomes an IOException handled below.
                    response.body()?.source()?.use { processInput(it) }
                        ?: throw IOException("Response has no body")
                } catch (e: Throwable) {
                    when {
                        // Interrupts and transient socket failures skip the back-off. An interrupt
                        // normally comes with the worker field being cleared, so the loop then
                        // ends.
                        e is InterruptedException || e is InterruptedIOException ->
                            if (isDebug) Logger.info("$name: Interrupted")
                        e.isTransientNetworkError ->
                            if (isDebug) Logger.error(e, "$name: Socket failure")
                        else -> {
                            eventReporter.logError(
                                eventName = "eventsource error",
                                exception = e,
                                metadata = mapOf(
                                    "name" to name,
                                ),
                            )
                            try {
                                sleep(backoff.delayMs)
                                backoff = backoff.next()
                            } catch (e: InterruptedException) {
                                if (isDebug) Logger.info("$name: Interrupted")
                            }
                        }
                    }
                }
            }
            if (isDebug) Logger.debug("$name: Done")
        }
    }
}
