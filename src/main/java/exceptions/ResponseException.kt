/*
 * Plain Exception subclass that carries only a message string.
 */
package exceptions

class ResponseException(msg: String) : Exception(msg)
