/*
 * Plain Exception subclass that carries only a message string.
 */
package exceptions

class AuthException(msg: String) : Exception(msg)
