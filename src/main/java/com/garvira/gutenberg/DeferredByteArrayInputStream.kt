/*
 * Turns a Deferred<ByteArray> into a blocking InputStream. A background coroutine awaits the
 * bytes, wraps them in a ByteArrayInputStream and wakes any reader waiting on the shared lock.
 * Reads wait in awaitStream until that stream is published, the deferred is cancelled or this
 * stream is closed. In the last two cases they report end of stream.
 */
package com.garvira.gutenberg

import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeferredByteArrayInputStream(
    private val deferredData: Deferred<ByteArray>,
) : InputStream() {
    private var closed = false
    private var decodedStream: ByteArrayInputStream? = null
    private val lock = Object()
    private val loadJob =
        GlobalScope.launch(Dispatchers.Default) {
            val bytes =
                try {
                    deferredData.await()
                } catch (e: Exception) {
                    // A failed deferred counts as cancelled, so waiting readers see end of stream.
                    synchronized(lock) {
                        lock.notifyAll()
                    }
                    return@launch
                }
            val bis = ByteArrayInputStream(bytes)
            synchronized(lock) {
                decodedStream = bis
                lock.notifyAll()
            }
        }

    private fun awaitStream(): InputStream? {
        synchronized(lock) {
            while (!closed) {
                // The deferred completes before loadJob publishes decodedStream, so both
                // conditions are needed to avoid returning null too early.
                if (deferredData.isCompleted && decodedStream != null) return decodedStream
                if (deferredData.isCancelled) return null
                // Wakes up periodically so a cancelled deferred is noticed without a notification.
                lock.wait(1000)
            }
            return null
        }
    }

    override fun close() {
        closed = true
        // Cancelling the load coroutine stops it waiting on the deferred. The notify below wakes
        // readers so they see closed.
        loadJob.cancel()
        synchronized(lock) {
            lock.notifyAll()
        }
        super.close()
    }

    override fun read(): Int = awaitStream()?.read() ?: -1

    override fun read(
        b: ByteArray?,
        off: Int,
        len: Int,
    ): Int {
        if (b == null) throw NullPointerException()
        // The arguments are checked before blocking, following the InputStream contract for bad
        // offsets and lengths.
        if (off < 0 || len < 0 || len > b.size - off) throw IndexOutOfBoundsException()
        if (len == 0) return 0
        val stream = awaitStream() ?: return -1
        return stream.read(b, off, len)
    }
}
