package com.garvira.android.features.audiobook

import android.net.Uri
import app.asset.AssetInputStream
import app.core.AppComponent
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSourceException
import com.google.android.exoplayer2.upstream.DataSpec

/**
 * Serves one spine entry's asset as a stream, and is opened before it is read and closed.
 */
class AudioBookDataSource(private val spine: String) : BaseDataSource(true), AppComponent {
    private var uri: Uri? = null
    private var reader: AssetInputStream? = null

    /**
     * Only a data source that opened a reader calls p(). A close with nothing open only clears the
     * URI.
     */
    override fun close() {
        reader?.let {
            it.close()
            reader = null
            transferEnded()
        }
        uri = null
    }

    override fun getUri(): Uri? = uri

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)

        // Position and length must fit in an Int.
        if (dataSpec.position !in 0L..Int.MAX_VALUE) {
            // Throws IllegalArgumentException for a negative position or one above Int.MAX_VALUE.
            require(false)
        }
        val position = dataSpec.position.toInt()

        // A length of -1 leaves the stream without a limit
        val length = dataSpec.length
        val limit = if (length in 0L..Int.MAX_VALUE || length == -1L) {
            if (length == -1L) null else position + length.toInt()
        } else {
            // Any negative length other than -1, or one above Int.MAX_VALUE, throws here.
            require(false)
            null
        }

        val asset = 
            store.state.audioBookPlayer.assets[spine] ?: throw DataSourceException(2000)
        var bytes = asset.readDecrypted() ?: throw DataSourceException(2000)
        // Wipe the decrypted copy; only its size is used below
        bytes.fill(0)

        // A position equal to the size is allowed and leaves nothing to read.
        if (position > bytes.size) throw DataSourceException(2008)

        // Now creates a stream that starts at the requested position and stops at the limit
        reader = AssetInputStream(asset, position, limit, 65536)
        transferStarted(dataSpec)
        // Reports the bytes left to read from the requested position up to the limit.
        return ((limit ?: bytes.size).coerceAtMost(bytes.size) - position).toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        // A read before m() or after close() gets the same result as a zero-byte read.
        val stream = reader ?: return -3
        val read = stream.read(buffer, offset, readLength)
        return when {
            // Any negative count from the stream becomes -1.
            read < 0 -> -1
            read == 0 -> -3
            else -> read
        }
    }
}
