/*
 * Wraps a string as a Named value with content-based equality.
 */
package names

data class NameValue(private val value: String): Named {
    /**
     * Returns the bare string instead of the generated NameValue(value=...) form.
     */
    override fun toString(): String = value
}
