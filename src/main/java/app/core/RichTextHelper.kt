/*
 * Supplies Android resources to the markup formatter. Color names resolve to resource colors,
 * emoji characters to emoji spans, style names to span lists and link ids to click actions. Names
 * it does not recognize fall through to the formatter's own defaults through super calls.
 * Subclasses can override textColor to recolor link text, which otherwise uses the primary color
 * read once at construction.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.UnderlineSpan
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.R
import com.garvira.android.extensions.CustomTypefaceSpan
import com.garvira.android.extensions.EmojiSpan
import com.garvira.android.extensions.PublisherCoinSpan
import com.garvira.android.features.reactions.EmojiLibrary
import app.markup.TypefaceSpan as FontSpan
import app.markup.MarkupDelegate as RichTextFormatter

internal open class RichTextHelper(override val context: Context) : RichTextFormatter, AppComponent {
    @ColorInt
    private val primaryColor = ContextCompat.getColor(context, R.color.primary)

    /**
     * getIdentifier returns 0 for an unknown name, and that case maps to null instead of a color.
     */
    override fun getColor(colorName: String) = context
        .resources
        .getIdentifier(colorName, "color", context.packageName)
        .takeIf { it != 0 }
        ?.let { ContextCompat.getColor(context, it) }

    /**
     * Null when the emoji library has no entry for the character.
     */
    override fun getEmojiSpan(emoji: String) = EmojiLibrary
        .findEmojiByChar(emoji)
        ?.let { EmojiSpan(context, it) }

    /**
     * pp and tc open their URL strings in a viewer. contact opens a chooser for an email addressed
     * to the contact email in the auth state.
     */
    override fun getLinkHandler(): ((String) -> Unit)? = { linkId: String ->
        when (linkId) {
            "pp" -> Uri.parse(context.getString(R.string.privacy_policy_url)).let {
                Intent(Intent.ACTION_VIEW, it).also(context::startActivity)
            }
            "tc" -> Uri.parse(context.getString(R.string.terms_url)).let {
                Intent(Intent.ACTION_VIEW, it).also(context::startActivity)
            }
            "contact" -> Intent(Intent.ACTION_SEND).also {
                it.type = "message/rfc822"
                it.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(store.state.auth.contactEmail))
            }.let {
                val title = context.getString(R.string.contact_chooser_title)
                context.startActivity(Intent.createChooser(it, title))
            }
            // Other links go to the formatter's default handler
            else -> super<RichTextFormatter>.getLinkHandler()?.invoke(linkId)
        }
    }

    /**
     * maxAmount pairs a color span with a strikethrough. Bold and italic give an empty list when
     * their font fails to load.
     */
    open override fun getStyleSpans(styleName: String): List<Any> = when (styleName) {
        "b" -> ResourcesCompat.getFont(context, R.font.bold)?.let { listOf(CustomTypefaceSpan("", it), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) } ?: emptyList()
        "i" -> ResourcesCompat.getFont(context, R.font.italic)?.let { listOf(CustomTypefaceSpan("", it), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) } ?: emptyList()
        "maxAmount" -> listOf(ForegroundColorSpan(ContextCompat.getColor(context, R.color.max_amount)), StrikethroughSpan())
        "publisher_coin" -> listOf(PublisherCoinSpan(context, R.drawable.publisher_coin))
        "u" -> listOf(UnderlineSpan())
        else -> super<RichTextFormatter>.getStyleSpans(styleName)
    }

    /**
     * Link text gets the bold font when it loads, plus a style that paints it in textColor at draw
     * time, so an overridden textColor takes effect.
     */
    open override fun getLinkSpans(linkId: String): List<Any> = mutableListOf<Any>()
        .also { path -> ResourcesCompat.getFont(context, R.font.bold)?.let { path.add(FontSpan(it)) } }
        .also { it.add(object : CharacterStyle() {
            override fun updateDrawState(tp: TextPaint?) { tp?.color = textColor }
        }) }

    /**
     * Read by the link span on each draw, and defaults to the cached primary color.
     */
    protected open val textColor: Int
        get() = primaryColor
}
