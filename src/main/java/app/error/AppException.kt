/*
 * Defines a Throwable subclass that carries only a message.
 */
package app.error

class AppException(message: String) : Throwable(message)
