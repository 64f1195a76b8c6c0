/*
 * Checked exception carrying an IllegalAccessException as its cause.
 */
package reflect

class ReflectiveException(cause: IllegalAccessException) : Exception(cause)
