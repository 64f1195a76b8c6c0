/*
 * Plain Exception subclass that carries only a message string.
 */
package exceptions

class ConfigException(s: String) : Exception(s)
