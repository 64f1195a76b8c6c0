/*
 * Uploads a file as an OkHttp request body while publishing how much of it has been written.
 * writeTo copies the file to the sink in 16 KiB chunks on the IO dispatcher. After each chunk it
 * sends the uploaded fraction to a conflated channel, and it closes that channel when writing ends
 * or fails. Subscribers therefore see only the latest fraction.
 */
package app.network

import app.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.ReceiveChannel
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

class FileRequestBody(private val file: File, private val mediaType: MediaType?) : RequestBody(),
    AppComponent {

    private val progress = ConflatedBroadcastChannel<Double>()
    /**
     * Each access opens a new subscription.
     */
    val progressUpdates: ReceiveChannel<Double> get() = progress.openSubscription()

    override fun contentLength(): Long = file.length()

    override fun contentType(): MediaType? = mediaType

    /**
     * runBlocking holds the thread OkHttp writes on until the whole copy finishes.
     */
    override fun writeTo(sink: BufferedSink) = runBlocking {
        try {
            withContext(Dispatchers.IO) {
                val size = file.length()
                val buffer = ByteArray(BUFFER_SIZE_BYTES)
                val input = BufferedInputStream(FileInputStream(file))
                var uploaded = 0L
                input.use {
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        sink.write(buffer, 0, read)
                        uploaded += read
                        // No progress fraction can be computed for an empty file
                        if (size != 0L && !progress.isClosedForSend) {
                            // For example, 16384 of 65536 bytes written sends 0.25.
                            progress.send(uploaded.toDouble() / size)
                        }
                    }
                }
            }
        } finally {
            // Once closed, the channel gets no more values if the body is written again, as on a
            // retry.
            progress.close()
        }
    }

    companion object {
        private const val BUFFER_SIZE_BYTES = 16384
    }
}
