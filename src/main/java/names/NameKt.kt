/*
 * Wraps a raw string in a NameValue through a top-level factory function.
 */
package names

fun create(name: String) = NameValue(name)
