/*
 * Plain Exception subclass that carries only a message string.
 */
package exceptions

class ValidationException(msg: String) : Exception(msg)
