/*
 * Adds and removes spans on text: applyTaggedSpans turns open/close tag pairs into styled regions,
 * applyEmojiSpans marks emoji found through EmojiLibrary, and applyReadmojiSpans marks matches of
 * the ReadmojiLibrary pattern. Each remove function strips one span type, since the apply
 * functions add spans without clearing earlier ones. The SpanStyler object and the last three
 * functions only forward to these.
 */
package com.garvira.android.extensions

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary

/**
 * Removes every openTag...closeTag pair and applies the spans built by [spanBuilder]
 * to the text that was enclosed by the tags.
 */
fun SpannableStringBuilder.applyTaggedSpans(
    openTag: String,
    closeTag: String,
    spanBuilder: () -> Iterable<Pair<Any, Int>>
): SpannableStringBuilder = apply {
    var pos = 0
    while (pos < length) {
        val openIndex = indexOf(openTag, pos)
        if (openIndex < 0) break

        val closeIndex = indexOf(closeTag, openIndex + openTag.length)
        // A missing close tag ends the loop, leaving that open tag and the rest of the text as
        // they are.
        if (closeIndex < 0) break

        // Once the open tag is removed, the enclosed text ends openTag.length earlier: in
        // "a<em>bc</em>d", closeIndex 7 gives span end 3, covering "bc" in "abcd".
        val spanEnd = closeIndex - openTag.length // Adjusted for removal of tags

        // Remove close tag first (larger index)
        replace(closeIndex, closeIndex + closeTag.length, "")
        // Then remove open tag
        replace(openIndex, openIndex + openTag.length, "")

        // Called once per pair so each region gets new span objects; setting an already attached
        // object again would move it instead of adding a copy.
        val spans = spanBuilder()
        spans.forEach { (span, flags) ->
            setSpan(span, openIndex, spanEnd, flags)
        }

        pos = spanEnd // Continue from after span
    }
}

fun Spannable.removeEmojiSpans() {
    getSpans(0, length, EmojiSpan::class.java).forEach { removeSpan(it) }
}

fun Spannable.removeReadmojiSpans() {
    getSpans(0, length, ReadmojiSpan::class.java).forEach { removeSpan(it) }
}

/**
 * At each offset, grows the candidate one character at a time until EmojiLibrary reports it
 * impossible, keeping the longest exact match. If "A" and "AB" are both exact matches, the span
 * covers "AB" and scanning resumes after it; with no match, the offset moves by one.
 */
fun Spannable.applyEmojiSpans(context: Context) {
    var offset = 0
    while (offset < length) {
        // Start with shortest match
        var matchLength = 1
        var bestMatchEnd = -1

        while (offset + matchLength <= length) {
            val substring = subSequence(offset, offset + matchLength).toString()
            val matchType = EmojiLibrary.matchRequest(substring)

            if (matchType == EmojiLibrary.MatchType.EXACT_MATCH) {
                bestMatchEnd = offset + matchLength
            } else if (matchType == EmojiLibrary.MatchType.IMPOSSIBLE_MATCH) {
                break
            }

            if (offset + matchLength == length) break
            matchLength++
        }

        if (bestMatchEnd != -1) {
            // Found emoji match
            val emojiStr = subSequence(offset, bestMatchEnd).toString()
            val emoji = EmojiLibrary.findEmojiByChar(emojiStr)
            // An exact match the library cannot resolve gets no span, but its characters are still
            // skipped.
            if (emoji != null) {
                setSpan(EmojiSpan(context, emoji), offset, bestMatchEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            offset = bestMatchEnd
        } else {
            offset++
        }
    }
}

/**
 * Collects the distinct matched strings first, then spans every literal occurrence of each one
 * found with indexOf, not only the positions the pattern reported.
 */
fun Spannable.applyReadmojiSpans(view: View) {
    val matches = hashSetOf<String>()
    ReadmojiLibrary.getPattern().matcher(this).apply {
        while (find()) {
            group(0)?.let { matches.add(it) }
        }
    }

    matches.forEach { match ->
        var start = 0
        var idx = -1
        while (indexOf(match, start).also { idx = it } > -1) {
            setSpan(ReadmojiSpan(match, view), idx, idx + match.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = idx + match.length
        }
    }
}

/**
 * The span passes above in the order text views run them: clear both kinds, then apply both.
 */
object SpanStyler {
    /**
     * clearSpans removes emoji spans and applyStyles removes readmoji spans; applyFonts and
     * applyLinks add those two span kinds.
     */
    fun clearSpans(text: Spannable) = text.removeEmojiSpans()
    fun applyStyles(text: Spannable) = text.removeReadmojiSpans()
    fun applyFonts(text: Spannable, context: Context) = text.applyEmojiSpans(context)
    fun applyLinks(text: Spannable, view: View) = text.applyReadmojiSpans(view)
}

fun styleWith(
    builder: SpannableStringBuilder,
    openTag: String,
    closeTag: String,
    spanBuilder: () -> Iterable<Pair<Any, Int>>
): SpannableStringBuilder = builder.applyTaggedSpans(openTag, closeTag, spanBuilder)

fun android.text.SpannableString.applyStyle(context: Context) = applyEmojiSpans(context)

fun android.text.SpannableString.applyTabStyle(view: View) = applyReadmojiSpans(view)
