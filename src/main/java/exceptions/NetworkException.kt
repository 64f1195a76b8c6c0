/*
 * Plain Exception subclass that carries only a message string.
 */
package exceptions

class NetworkException(msg: String) : Exception(msg)
