package app.markup

/**
 * Splits this sequence around [delimiter] like the standard split, but returns the parts as
 * [CharSequence] sub-sequences instead of [String]s.
 */
fun CharSequence.split(
        delimiter: String,
        ignoreCase: Boolean = false,
        limit: Int = 0
): List<CharSequence> {
    // A negative limit throws IllegalArgumentException. Zero means no limit.
    require(limit >= 0)
    var currentOffset = 0
    var nextIndex = indexOf(string = delimiter, startIndex = currentOffset, ignoreCase = ignoreCase)
    // With no delimiter or a limit of 1, the whole sequence is the only part.
    if (nextIndex == -1 || limit == 1) return listOf(this)

    val isLimited = limit > 0
    val result = ArrayList<CharSequence>()

    do {
        result.add(subSequence(startIndex = currentOffset, endIndex = nextIndex))
        currentOffset = nextIndex + delimiter.length
        // Do not search for next occurrence if we're reaching the end
        if (isLimited && result.size == limit - 1) break
        nextIndex = indexOf(string = delimiter, startIndex = currentOffset, ignoreCase = ignoreCase)
    } while (nextIndex != -1)

    result.add(subSequence(startIndex = currentOffset, endIndex = length))
    return result
}
