package com.garvira.android.extensions

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.yield

// Copies this stream to [out], yielding between reads and writes so the copy can be cancelled.
@Throws(IOException::class)
suspend fun InputStream.cancellableCopyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
  var bytesCopied = 0L
  val buffer = ByteArray(bufferSize)

  // Lets a copy cancelled before it starts stop without reading.
  yield()
  var bytes = read(buffer)
  // read returns -1 at end of stream. Neither stream is closed here.
  while (bytes >= 0) {
    yield()
    out.write(buffer, 0, bytes)
    bytesCopied += bytes
    yield()
    bytes = read(buffer)
  }

  return bytesCopied
}
