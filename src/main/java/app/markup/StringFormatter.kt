package app.markup

import android.content.Context
import android.content.res.Resources
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import androidx.fragment.app.Fragment

/**
 * Parses the `{{name:argument:text}}` tags of this text ("color", "emoji", "image", "link" and
 * "style") and replaces each of them with its text, an emoji or an image, relying on [delegate]
 * for the spans, colors and handlers to apply.
 *
 * Returning null from [delegate] in its requesting interfaces, or passing no delegate, skips that
 * set of changes within the formatter.
 */
fun CharSequence.render(delegate: MarkupDelegate?): Spanned {
    val builder = SpannableStringBuilder(this)
    var index = 0

    // Each pass replaces the first tag at or after index. For "{{style:b:{{color:r:hi}}}}", the
    // style tag is replaced by "{{color:r:hi}}", which the next pass replaces by "hi".
    while (index >= 0 && index < builder.length) {
        // the index stays at the start of the tag, so that tags within its replacement text are
        // processed on the next pass
        val openBraceIndex = builder.indexOf("{{", startIndex = index)
        if (openBraceIndex < 0) break
        index = openBraceIndex
        var nextCharSearchIndex = openBraceIndex + 2
        val openBraceEnd = nextCharSearchIndex
        // nested tags are counted, so that the closing braces matching this tag are found
        var bracesSkipped = 0
        var closeBraceIndex = -1
        while (true) {
            val skipIndex = builder.indexOf("{{", startIndex = nextCharSearchIndex)
            closeBraceIndex = builder.indexOf("}}", startIndex = nextCharSearchIndex)
            // Without closing braces the tag stays as written, and parsing stops.
            if (closeBraceIndex < 0) {
                closeBraceIndex = -1
            } else if (nextCharSearchIndex <= skipIndex && skipIndex < closeBraceIndex) {
                // another tag opens before this one closes
                ++bracesSkipped
                nextCharSearchIndex = skipIndex + 2
                continue
            } else if (bracesSkipped >= 1) {
                --bracesSkipped
                nextCharSearchIndex = closeBraceIndex + 2
                continue
            }
            break
        }
        // a complete tag was found: replace it according to its name
        if (closeBraceIndex >= 0) {
            val breaking = builder.subSequence(openBraceEnd, closeBraceIndex)
            // A limit of 3 lets the text keep its colons: "link:7:a:b" gives "link", "7" and
            // "a:b".
            val parts = breaking.split(":", limit = 3)
            when (parts.firstOrNull()?.toString()) {
                "color" ->
                    applyColor(builder, start = openBraceIndex, end = closeBraceIndex + 2,
                            colorName = parts.drop(1).firstOrNull()?.toString(),
                            sequence = parts.drop(2).firstOrNull() ?: "", delegate = delegate)
                "emoji" ->
                    if (parts.size < 2) {
                        index = openBraceEnd
                    } else {
                        applyEmoji(builder, start = openBraceIndex, end = closeBraceIndex + 2,
                                unicodeValue = parts.drop(1).firstOrNull()?.toString()?.toInt(16),
                                delegate = delegate)
                    }
                "image" ->
                    applyImage(builder, start = openBraceIndex, end = closeBraceIndex + 2,
                            resId = parts.drop(1).firstOrNull()?.toString()?.toInt(),
                            delegate = delegate)
                "link" ->
                    applyLink(builder, start = openBraceIndex, end = closeBraceIndex + 2,
                            linkId = parts.drop(1).firstOrNull()?.toString() ?: "",
                            sequence = parts.drop(2).firstOrNull() ?: "", delegate = delegate)
                "style" ->
                    if (parts.size < 2) {
                        index = openBraceEnd
                    } else {
                        applyStyle(builder, start = openBraceIndex, end = closeBraceIndex + 2,
                                styleName = parts.drop(1).firstOrNull()?.toString(),
                                sequence = parts.drop(2).firstOrNull() ?: "", delegate = delegate)
                    }
                else -> index = openBraceEnd
            }
        } else {
            break
        }
    }

    // Returns an immutable copy that keeps the spans.
    return SpannedString(builder)
}

/**
 * Formats the string resource [resId] with [formatArgs] through [Context.getString] and renders
 * its markup with [delegate].
 */
fun Context.getMarkupText(resId: Int, delegate: MarkupDelegate?, vararg formatArgs: Any): CharSequence =
        getString(resId, *formatArgs).render(delegate)

/**
 * Formats the string resource [resId] with [formatArgs] through [Resources.getString] and renders
 * its markup with [delegate].
 */
fun Resources.getMarkupText(resId: Int, delegate: MarkupDelegate?, vararg formatArgs: Any): CharSequence =
        getString(resId, *formatArgs).render(delegate)

/**
 * Formats the string resource [resId] with [formatArgs] through [Fragment.getString] and renders
 * its markup with [delegate].
 */
fun Fragment.getMarkupText(resId: Int, delegate: MarkupDelegate?, vararg formatArgs: Any): CharSequence =
        getString(resId, *formatArgs).render(delegate)

/**
 * The method used by [render] for parsing and applying the color tag. It is then
 * given to the [delegate] (if any is defined) for translation into an actual color code. If that
 * delegate does not provide such a value, then the color shall not be applied, though the tag will
 * still be removed from the input.
 */
private fun applyColor(
        builder: SpannableStringBuilder,
        start: Int,
        end: Int,
        colorName: String?,
        sequence: CharSequence,
        delegate: MarkupDelegate?
) {
    // The text is replaced first, so the span range start to start + sequence.length covers the
    // new text. SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at its
    // edges.
    builder.replace(start, end, sequence)
    colorName?.let {
        delegate?.getColor(it)?.let { color ->
            builder.setSpan(ForegroundColorSpan(color), start, start + sequence.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

/**
 * The method used by [render] for parsing and applying the emoji tag. The tag is replaced by the
 * character of the given code point, and the span returned by the [delegate] (if any is defined)
 * is set on it. Without a code point the tag is left as it is.
 */
private fun applyEmoji (
        s: SpannableStringBuilder,
        start: Int,
        end: Int,
        unicodeValue: Int?,
        delegate: MarkupDelegate?
) {
    unicodeValue ?: return
    // Code points above 0xFFFF become a surrogate pair of two chars, so the span covers
    // emoji.length and not 1. An invalid code point throws IllegalArgumentException.
    val emoji = String(Character.toChars(unicodeValue))
    s.replace(start, end, emoji)
    delegate?.getEmojiSpan(emoji)?.let { s.setSpan(it, start, start + emoji.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
}

/**
 * The method used by [render] for parsing and applying the image tag. The tag is replaced by a
 * space, on which an [ImageSpan] of the drawable [resId] is set when [MarkupDelegate.context]
 * is available.
 */
private fun applyImage(
        s: SpannableStringBuilder,
        start: Int,
        end: Int,
        resId: Int?,
        delegate: MarkupDelegate?
) {
    // The tag is always replaced by one space, even without a resource id. The span covers only
    // that character.
    s.replace(start, end, " ")
    resId ?: return
    delegate?.context?.let { s.setSpan(ImageSpan(it, resId), start, start + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
}

/**
 * The method used by [render] for parsing and applying the link tag. The spans from
 * [MarkupDelegate.getLinkSpans] are set on the link text, together with a [LinkSpan] using the
 * handler from [MarkupDelegate.getLinkHandler]. If that delegate does not provide a handler,
 * nothing will happen if the user attempts to click/touch it.
 */
private fun applyLink(
        builder: SpannableStringBuilder,
        start: Int,
        end: Int,
        linkId: String,
        sequence: CharSequence,
        delegate: MarkupDelegate?
) {
    builder.replace(start, end, sequence)
    delegate?.getLinkSpans(linkId)?.forEach {
        builder.setSpan(it, start, start + sequence.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // The LinkSpan is set even without a delegate, so the text is clickable but does nothing.
    builder.setSpan(LinkSpan(linkId, delegate?.getLinkHandler()), start,
            start + sequence.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * The method used by [render] for parsing and applying the style tag. The spans for the style
 * name are fetched from [MarkupDelegate.getStyleSpans]; if the style is not defined in your
 * delegate, the style will simply not be applied and the tag will still be removed. Without a
 * style name the tag is left as it is.
 */
private fun applyStyle(
        builder: SpannableStringBuilder,
        start: Int,
        end: Int,
        styleName: String?,
        sequence: CharSequence,
        delegate: MarkupDelegate?
) {
    // Without a style name the tag is left unchanged.
    styleName ?: return
    builder.replace(start, end, sequence)
    delegate?.getStyleSpans(styleName)?.forEach {
        builder.setSpan(it, start, start + sequence.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
