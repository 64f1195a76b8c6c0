// Stand-in for reddit's indicator-fast-scroll (com.reddit.indicatorfastscroll), which no registry
// serves here: what the fast scroller shows for a position of the list.
package com.reddit.indicatorfastscroll

/**
 * Lacks the library's Icon indicator.
 */
sealed class FastScrollItemIndicator {
    data class Text(val text: String) : FastScrollItemIndicator()
}
