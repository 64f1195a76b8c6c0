/*
 * Serves bytes from a copy of at most windowSize decrypted bytes, starting at initialPosition.
 * Reading stops at the smaller of maximumOffset and the data length. Before each copy, read calls
 * ensureWindow, which refills buffer, bufferOffset and bufferLength from a fresh decryption. The
 * full decrypted array is zeroed after each refill, and the window is zeroed on close.
 */
package app.asset

import java.io.IOException
import java.io.InputStream

// Reads the decrypted asset through a buffered window; the asset is decrypted again
// whenever the position leaves the current window.
class AssetInputStream(
        private val asset: Asset,
        initialPosition: Int,
        private val maximumOffset: Int?,
        private val windowSize: Int
) : InputStream() {
    /**
     * An absolute offset into the decrypted data. skip moves it without reading, and ensureWindow
     * checks it against the current window.
     */
    private var position = initialPosition
    private val buffer = ByteArray(windowSize)
    private var bufferOffset = 0
    private var bufferLength = 0

    private fun ensureWindow(): Boolean {
        if (position in bufferOffset until bufferOffset + bufferLength)
            return true

        val bytes = asset.readDecrypted() ?: throw IOException("Failed to decrypt asset data")
        try {
            val endOffset = if (maximumOffset == null) {
                bytes.size
            } else {
                bytes.size.coerceAtMost(maximumOffset)
            }

            // With 100 decrypted bytes and maximumOffset 60, position 60 already counts as the
            // end, even though more data exists.
            if (position >= endOffset)
                return false

            // With windowSize 16, position 50 and end 60, only 10 bytes are copied.
            val length = windowSize.coerceAtMost(endOffset - position)
            bytes.copyInto(buffer, 0, position, position + length)

            bufferOffset = position
            bufferLength = length
        } finally {
            bytes.fill(0)
        }

        return true
    }

    override fun close() {
        buffer.fill(0)
        super.close()
    }

    override fun read(): Int {
        val buffer = ByteArray(1)
        val length = read(buffer, 0, 1)
        if (length < 0) {
            return -1
        }

        return buffer[0].toInt() and 0xFF
    }

    /**
     * Loops across windows until len bytes are copied. It returns -1 only when the end comes
     * before any byte was copied.
     */
    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        b!!
        if (off < 0 || len < 0 || len > b.size - off) {
            throw IndexOutOfBoundsException()
        }

        var totalCopyLength = 0
        while (totalCopyLength < len) {
            if (!ensureWindow()) {
                // Reached end of data
                return if (totalCopyLength < 1) -1 else totalCopyLength
            }

            check(position in bufferOffset until bufferOffset + bufferLength)
            val remainingLength = bufferOffset + bufferLength - position
            val copyLength = (len - totalCopyLength).coerceAtMost(remainingLength)

            buffer.copyInto(b, off + totalCopyLength, position - bufferOffset, position - bufferOffset + copyLength)
            position += copyLength
            totalCopyLength += copyLength
        }

        return totalCopyLength
    }

    /**
     * Returns n unchanged whether or not that many bytes remain; the next read finds out if the
     * position is past the end.
     */
    override fun skip(n: Long): Long {
        require(n in Int.MIN_VALUE .. Int.MAX_VALUE)
        val expectedLength = n
        position += n.toInt()
        return expectedLength
    }
}
