/*
 * A sealed set of asset failures. Only WrappedException keeps a cause, and HttpException keeps the
 * response code.
 */
package app.asset

sealed class AssetException private constructor(cause: Throwable? = null) : Exception(cause) {

    class NotFoundException : AssetException()

    class HttpException(val responseCode: Int) : AssetException()

    class UnknownException : AssetException()

    class WrappedException(cause: Throwable) : AssetException(cause)
}
