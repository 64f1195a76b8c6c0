package com.garvira.android.features.reader.views

import com.garvira.gutenberg.ContentElement

/**
 * Returns the first sentence element in the list, or null if there is none
 */
fun List<ContentElement>.firstSentence(): ContentElement.Sentence? {
    return findSentence(this)
}

private fun findSentence(
    elements: List<ContentElement>,
): ContentElement.Sentence? {
    // Only direct members are checked; a sentence nested inside another element is not found, and
    // filterIsInstance walks the whole list before taking the first match.
    return elements.filterIsInstance<ContentElement.Sentence>().firstOrNull()
}

/**
 * Returns the first word element in the list, or null if there is none
 */
fun List<ContentElement>.firstWord(): ContentElement.Word? {
    return findWord(this)
}

private fun findWord(
    elements: List<ContentElement>,
): ContentElement.Word? {
    return elements.filterIsInstance<ContentElement.Word>().firstOrNull()
}

/**
 * Returns the first hyperlink element in the list, or null if there is none
 */
fun List<ContentElement>.firstHyperlink(): ContentElement.Hyperlink? {
    return findHyperlink(this)
}

private fun findHyperlink(
    elements: List<ContentElement>,
): ContentElement.Hyperlink? {
    return elements.filterIsInstance<ContentElement.Hyperlink>().firstOrNull()
}

/**
 * Returns the first interactive element in the list, or null if there is none
 */
fun List<ContentElement>.firstInteractive(): ContentElement.Interactive? {
    return findInteractive(this)
}

private fun findInteractive(
    elements: List<ContentElement>,
): ContentElement.Interactive? {
    // A subtype of Interactive also matches, so the result may be a Hyperlink or another
    // interactive kind, whichever comes first in list order.
    return elements.filterIsInstance<ContentElement.Interactive>().firstOrNull()
}
