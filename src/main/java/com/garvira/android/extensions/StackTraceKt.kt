/*
 * Captures what printStackTrace writes, causes included, as a String instead of a stream.
 */
package com.garvira.android.extensions

import java.io.PrintWriter
import java.io.StringWriter

fun Throwable.getStackTraceString(): String {
    val stringWriter = StringWriter()
    val printWriter = PrintWriter(stringWriter, true)
    printStackTrace(printWriter)
    return stringWriter.toString()
}
