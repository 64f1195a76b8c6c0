/*
 * Default bodies route RenderLogger's four callbacks to the host's reporting calls. Warnings and
 * errors pass through with all their arguments, info opens a timed step and debug closes it. An
 * implementer therefore only writes start, end, reportWarning and reportError.
 */
package com.garvira.gutenberg

/**
 * A [RenderLogger] that reports the renderer's events as its host names them: timed steps by
 * marker, and warnings and errors with their numeric context and string metadata.
 */
interface PageRendererEventListener : RenderLogger {
    /**
     * Calls with the same marker bracket one step; PageRendererWebView sends
     * gutenberg_load_content through onInfo and onDebug around loading its content.
     */
    fun start(marker: String)

    fun end(marker: String)

    fun reportWarning(
        name: String,
        cause: Throwable?,
        errorContext: Map<String, Number>?,
        metadata: Map<String, String>?,
    )

    fun reportError(
        name: String,
        cause: Throwable?,
        errorContext: Map<String, Number>?,
        metadata: Map<String, String>?,
    )

    override fun onWarning(
        message: String,
        throwable: Throwable?,
        numbers: Map<String, Number>?,
        strings: Map<String, String>?,
    ) = reportWarning(message, throwable, numbers, strings)

    override fun onError(
        message: String,
        throwable: Throwable?,
        numbers: Map<String, Number>?,
        strings: Map<String, String>?,
    ) = reportError(message, throwable, numbers, strings)

    /** An info message marks the start of a timed step, named by the message. */
    override fun onInfo(message: String) = start(message)

    /** A debug message marks the end of the timed step that the message names. */
    override fun onDebug(message: String) = end(message)
}
