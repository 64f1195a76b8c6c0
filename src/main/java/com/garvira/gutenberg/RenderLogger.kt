/*
 * Receives renderer log messages at four levels. Warnings and errors may also carry an exception
 * and named numeric and string values.
 */
package com.garvira.gutenberg

interface RenderLogger {
    fun onWarning(
        message: String,
        throwable: Throwable? = null,
        numbers: Map<String, Number>? = null,
        strings: Map<String, String>? = null,
    )

    fun onError(
        message: String,
        throwable: Throwable? = null,
        numbers: Map<String, Number>? = null,
        strings: Map<String, String>? = null,
    )

    fun onInfo(message: String)

    fun onDebug(message: String)
}
