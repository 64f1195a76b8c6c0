/*
 * Plain Exception subclass that carries only a message string.
 */
package exceptions

class StateException(msg: String) : Exception(msg)
