/*
 * Wraps an outcome: the value on success, or the Throwable on failure.
 */
package com.garvira.android.models

sealed class Result<out T> {
    data class Success<out T>(val value: T) : Result<T>()
    data class Failure<out T>(val error: Throwable) : Result<T>()
}
