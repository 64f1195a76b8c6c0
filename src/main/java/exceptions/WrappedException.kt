/*
 * Exception with a message that keeps the given exception as its cause.
 */
package exceptions

class WrappedException(msg: String, parent: Exception) : Exception(msg, parent)
