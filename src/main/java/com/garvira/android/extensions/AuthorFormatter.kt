/*
 * Builds styled CharSequence output for display: emphasized and underlined text, comma-separated
 * clickable author and teacher lists, durations, prices, ISBNs and linked content runs, plus small
 * checks on mentions, ids and usernames. Emphasis goes through applyTaggedSpans, which strips
 * <em>…</em> pairs and styles the text between them; formatPrefixedUnderline and formatMention
 * both build on formatEmphasized. The author and teacher lists track character offsets while
 * appending, so each name gets its own ClickableSpan. The AuthorFormatter object and the trailing
 * extensions only forward to the top-level functions with fixed or renamed arguments.
 */
package com.garvira.android.extensions

import android.content.Context
import android.content.res.Resources
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import analytics.AnalyticsTracker
import com.garvira.android.R
import com.garvira.android.models.Author
import com.garvira.android.models.TextContent
import com.garvira.android.models.User
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.text.Normalizer
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Counts as a mention an at-sign followed by three or more ASCII letters, digits or underscores;
 * no word boundary is checked, so the at-sign inside text such as a@bcd also matches.
 */
private val mentionRegex = Regex("@[A-Za-z0-9_]{3,}")

/**
 * Styles only the parts of string enclosed in <em>…</em>, removing the tags and leaving other text
 * plain. The color is resolved once per call, while the builder lambda runs once per tagged pair,
 * so every region gets fresh span objects.
 */
fun formatEmphasized(string: String, omitColor: Boolean = false): Spannable {
    val color = ContextCompat.getColor(appContext, R.color.emphasisColor)
    return SpannableStringBuilder(string).applyTaggedSpans("<em>", "</em>") {
        mutableListOf<Pair<Any, Int>>().apply {
            // If the emphasis font cannot be loaded, the region still gets the color span, or no
            // span at all when omitColor is true.
            val typeface = ResourcesCompat.getFont(appContext, R.font.emphasisFont)
            if (typeface != null) {
                add(CustomTypefaceSpan("", typeface) to Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (!omitColor) add(ForegroundColorSpan(color) to Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

/**
 * Same as formatEmphasized with its default, so emphasized parts are colored.
 */
fun formatEmphasizedColored(string: String) = formatEmphasized(string, false)

/**
 * Prepends the prefix string resource, emphasizes any tagged parts without color, then underlines
 * everything after the prefix; the underline end is read after the tags have been stripped.
 */
fun formatPrefixedUnderline(string: String): Spannable =
    formatEmphasized(appContext.getString(R.string.prefix) + string, omitColor = true)
        .apply {
            // The start offset is the prefix length, so the prefix itself is never underlined.
            setSpan(
                UnderlineSpan(),
                appContext.getString(R.string.prefix).length,
                length,
                0
            )
        }

/**
 * Joins authors as "A, B" after the prefix resource and, when clickable is true, makes each name a
 * link that opens that author; roles, when shown, follow the name in parentheses outside the link.
 * Null or empty input returns an empty string without the prefix.
 */
fun formatAuthors(
    context: Context,
    authors: List<Author>?,
    clickable: Boolean = true,
    showRoles: Boolean = false,
): CharSequence {

    if (authors.isNullOrEmpty()) {
        return ""
    }

    val output = SpannableStringBuilder()
    authors.forEach { author ->
        // Separate authors by comma
        if (output.isNotEmpty()) {
            output.append(", ")
        }

        // Add the name of the author
        val authorStartIndex = output.length
        // A role containing an uppercase E switches to the authorWithRole format; any other role,
        // or no role, shows the bare name.
        val name = when {
            author.role?.contains('E') == true ->
                context.getString(R.string.authorWithRole, author.name)
            else -> author.name
        }
        output.append(name)

        // Setup a clickable link if enabled
        if (clickable) {
            val onClick = object : ClickableSpan() {
                override fun onClick(widget: View) = openAuthor(context, author.id)
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = true
                }
            }

            // Use SPAN_EXCLUSIVE_EXCLUSIVE to ensure the span does not include newly appended
            // text
            output.setSpan(
                onClick,
                authorStartIndex,
                output.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Display author roles if enabled
        if (showRoles) {
            // The role is lowercased with Locale.US to form a resource name, so role "E" looks up
            // author_role_e; blank roles are skipped, and nothing is appended when the lookup
            // gives null.
            val roleString = author.role?.takeIf { it.isNotBlank() }?.let { role ->
                getStringResourceByName(context, "author_role_${role.lowercase(Locale.US)}")
            }

            if (roleString != null) {
                output.append(" (").append(roleString).append(')')
            }
        }
    }

    // Insert the prefix at the beginning
    output.insert(0, context.getString(R.string.prefix))

    // The prefix is inserted only after all spans are set; because the spans are exclusive at both
    // ends, inserting at offset 0 shifts the first author's link right instead of stretching it
    // over the prefix.
    return output
}

/**
 * Spells out a signed duration as days, hours, minutes and seconds from plural resources, skipping
 * parts that are zero and separating parts with spaces. Anything below one second is dropped:
 * 61500 with MILLISECONDS gives one minute and one second, and zero gives an empty string.
 */
fun formatDuration(resources: Resources, value: Long, unit: TimeUnit = TimeUnit.SECONDS): String {
    val result = StringBuilder()
    var duration = value
    if (duration < 0) {
        result.append('-')
        duration *= -1
    }

    // toDays truncates, so only whole days are taken; the count is both the plural quantity and
    // the format argument.
    unit.toDays(duration).takeIf { it >= 1 }?.let {
        result.append(resources.getQuantityString(R.plurals.days, it.toInt(), it.toInt()))
        // Subtractions are in the given unit; seconds input 90061 gives 1 day 1 hour 1 minute
        // 1 second.
        duration -= unit.convert(it, TimeUnit.DAYS)
    }

    // Each later part reads only the remainder left by earlier subtractions and adds a space only
    // when something was already written.
    unit.toHours(duration).takeIf { it >= 1 }?.let {
        if (result.isNotEmpty()) result.append(' ')
        result.append(resources.getQuantityString(R.plurals.hours, it.toInt(), it.toInt()))
        duration -= unit.convert(it, TimeUnit.HOURS)
    }

    unit.toMinutes(duration).takeIf { it >= 1 }?.let {
        if (result.isNotEmpty()) result.append(' ')
        result.append(resources.getQuantityString(R.plurals.minutes, it.toInt(), it.toInt()))
        duration -= unit.convert(it, TimeUnit.MINUTES)
    }

    unit.toSeconds(duration).takeIf { it >= 1 }?.let {
        if (result.isNotEmpty()) result.append(' ')
        result.append(resources.getQuantityString(R.plurals.seconds, it.toInt(), it.toInt()))
    }

    return result.toString()
}

/**
 * Hyphenates only 13-digit strings after the first three digits, so 9781234567897 becomes
 * 978-1234567897; anything else, including hyphenated or 10-digit values, is returned unchanged.
 */
fun formatIsbn(isbn: String): String {
    if (isbn.matches(Regex("[0-9]{13}"))) {
        return isbn.take(3) + '-' + isbn.drop(3)
    } else {
        return isbn
    }
}

/**
 * Takes the first item whose content type starts with image/ and returns its href, which may
 * itself be null; items without a content type are skipped.
 */
fun List<TextContent>.firstImageHref() : String? =
    this.firstOrNull { it.contentType?.startsWith("image/") == true }?.href;

fun CharSequence.mentionCount(): Int {
    return mentionRegex.findAll(this).count()
}

/**
 * Strips tags made only of lowercase letters, such as <em> or </em>, keeping their inner text;
 * tags with attributes, digits or uppercase letters stay.
 */
fun CharSequence.withoutApiFormatting(): String {
    return replace(Regex("(</?[a-z]+>)"), "")
}

/**
 * Null counts as not local.
 */
fun String?.isLocalId(): Boolean {
    return this?.startsWith("LOCAL-") == true
}

/**
 * The whole text must match, so "ab" or "a.b" fail.
 */
fun CharSequence.isValidUsername(): Boolean {
    return matches(Regex("[a-zA-Z_0-9]{3,}"))
}

/**
 * Joins through TextUtils.concat, so spans on the parts, separator, prefix and postfix are kept.
 * An empty list gives prefix followed by postfix; transform, when given, is applied to each part
 * before joining.
 */
fun List<CharSequence>.joinCharSequences(
    separator: CharSequence = ", ",
    prefix: CharSequence = "",
    postfix: CharSequence = "",
    transform: ((CharSequence) -> CharSequence)? = null
): CharSequence {
    var ret = prefix
    forEachIndexed { index, it ->
        if (index >= 1) ret = TextUtils.concat(ret, separator)
        ret = TextUtils.concat(ret, transform?.invoke(it) ?: it)
    }
    ret = TextUtils.concat(ret, postfix)
    return ret
}

/**
 * Uses the default locale's currency format when a currency code is given, or a plain number
 * format otherwise. Any failure, such as an unknown currency code, is logged through the analytics
 * tracker resolved from Koin, and the raw amount is returned, followed by the code when there is
 * one.
 */
fun formatPrice(amount: Double, currency: String?) = try {
    val formatter = if (currency == null) {
        NumberFormat.getNumberInstance()
    } else {
        NumberFormat.getCurrencyInstance().apply {
            this.currency = Currency.getInstance(currency)
        }
    }
    // Regular spaces become non-breaking so the amount and symbol stay on one line; other space
    // characters the locale uses are left as they are.
    formatter.format(amount).replace(' ', '\u00a0')
} catch (e: Exception) {
    object : KoinComponent {
        val tracker: AnalyticsTracker = get()
    }.tracker.logError("price format failure", e, metadata = mapOf("amount" to amount.toString(), "currency" to currency))
    if (currency == null) amount.toString() else "$amount $currency"
}

/**
 * Builds the plural teachers header for teachers.size, then the names joined by ", ", and links
 * each name to its user. Null or empty input gives an empty string.
 */
fun formatTeachers(context: Context, teachers: List<User>?): CharSequence {
    if (teachers.isNullOrEmpty()) return ""
    var output = appContext.resources.getQuantityString(R.plurals.teachers, teachers.size)
    val indexes = mutableListOf<Pair<Int, Int>>()
    // Offsets are recorded while concatenating: each name runs from currIndex to currIndex plus
    // its length, then 2 is added for the separator. With a 10-character header and names Ann and
    // Bob, the ranges are 10–13 and 15–18.
    output.length.let { startIndex ->
        var currIndex = startIndex
        teachers.forEachIndexed { index, user ->
            output += user.name
            // Measured through toString so the length matches the text that += appended.
            val endIndex = currIndex + user.name.toString().length
            indexes.add(Pair(currIndex, endIndex))
            if (index != teachers.size - 1) {
                output += ", "
            }
            currIndex = endIndex
            currIndex += 2
        }
    }

    val spanOutput = SpannableString(output)

    // Range i belongs to teachers[i], so each click opens the matching user.
    indexes.forEachIndexed { index, (start, end) ->
        val onClick = object : ClickableSpan() {
            override fun onClick(widget: View) = openUser(context, teachers!![index].id)
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = true
            }
        }
        spanOutput.setSpan(onClick, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spanOutput
}

/**
 * Concatenates the text of every piece in order; a piece is clickable through ContentClickableSpan
 * only when it has a user id, a link or an email. An empty list gives empty text.
 */
fun List<TextContent>.buildContentText(context: Context): CharSequence {
    val builder = SpannableStringBuilder()
    forEach { content ->
        val start = builder.length
        builder.append(content.text)
        if (content.userId != null || content.href != null || content.email != null) {
            builder.setSpan(
                ContentClickableSpan(context, content),
                start,
                builder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    return builder
}

/**
 * Prepends the at-sign, then formatEmphasized colors only the <em>-tagged parts, so untagged input
 * comes back unstyled.
 */
fun formatMention(string: String): Spanned = formatEmphasized("@$string", omitColor = false)

private val diacriticsRegex = Regex("\\p{InCombiningDiacriticalMarks}+")
/**
 * NFD splits accented letters into a base letter and combining marks, and the marks are dropped,
 * so "café" becomes "cafe"; letters that do not decompose, such as ø, stay.
 */
fun CharSequence.removeDiacritics() =
    Normalizer.normalize(this, Normalizer.Form.NFD).replace(diacriticsRegex, "")

/**
 * Links stay on, since clickable keeps its default.
 */
fun Context.formatAuthors(authors: List<Author>?, includeRoles: Boolean = false): CharSequence =
    formatAuthors(this, authors, showRoles = includeRoles)

fun Resources.formatDuration(value: Long): String = formatDuration(this, value)

/**
 * Needs its own JVM name because the extension compiles to a static method with the same signature
 * as the top-level formatIsbn(String).
 */
@JvmName("formatIsbnOf") fun String.formatIsbn(): String = formatIsbn(this)

val CharSequence.mentionCount: Int get() = mentionCount()

/**
 * The formatting helpers above, grouped under the name most callers use.
 */
object AuthorFormatter {
    // addText is passed on as showRoles, so true appends role names.
    fun format(context: Context, authors: List<Author>?, clickable: Boolean = true, addText: Boolean = false) =
        formatAuthors(context, authors, clickable, addText)

    fun format(content: List<TextContent>, context: Context) = content.buildContentText(context)

    // Returns the first image href, not formatted text.
    fun format(content: List<TextContent>) = content.firstImageHref()

    fun formatTextContent(content: List<TextContent>, context: Context) = content.buildContentText(context)

    fun formatCurrency(amount: Double, currency: String?) = formatPrice(amount, currency)

    // Both duration overloads read the value as seconds.
    fun formatDuration(resources: Resources, seconds: Long) = formatDuration(resources, seconds, TimeUnit.SECONDS)

    fun formatDurationSeconds(resources: Resources, seconds: Long) = formatDuration(resources, seconds, TimeUnit.SECONDS)

    fun formatAuthorName(name: String) = formatPrefixedUnderline(name)

    fun toStyledText(string: String) = formatEmphasized(string)

    fun joinWithSeparator(parts: List<CharSequence>, separator: CharSequence) = parts.joinCharSequences(separator)

    fun countMentions(text: CharSequence) = text.mentionCount()

    /** True for an id given locally, before the server assigned one. */
    fun isValid(id: String?) = id.isLocalId()

    // Gives the same result as isValid: true only for ids starting with LOCAL-.
    fun isInvalidId(id: String?) = id.isLocalId()
}

/**
 * Both join helpers add no prefix or postfix.
 */
fun List<CharSequence>.joinToText(separator: CharSequence) = joinCharSequences(separator)

fun List<CharSequence>.joinToCharSequence(separator: CharSequence) = joinCharSequences(separator)
