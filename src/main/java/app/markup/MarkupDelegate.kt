package app.markup

import android.content.Context

/**
 * Supplies the colors, spans, images and link handling used by [render] for the tags it finds.
 */
interface MarkupDelegate {

    /**
     * The context used to create the image spans of image tags. When it is `null`, image tags are
     * only replaced by a space.
     */
    val context: Context?

    /**
     * The handler called with the link id of a clicked link. Returns `null` by default, in which
     * case clicking a link does nothing.
     */
    fun getLinkHandler(): ((String) -> Unit)? = null

    /**
     * If a given emoji markup value needs to be represented visually with a span - if, say, your
     * app is using an emoji shim, or you choose to link emojis to defined images or drawables -
     * you ought to return that span instance here. If no such specialization is required, you may
     * want to return `null`.
     */
    fun getEmojiSpan(emoji: String): Any?

    /**
     * Returns the style spans for the given style name which should be applied to the text. For
     * unsupported styles this returns an empty list, the default; the tag is still replaced by its
     * text.
     */
    fun getStyleSpans(styleName: String): List<Any> = emptyList()

    /**
     * Returns a list of spans that should be applied to links with the given id. If none apply,
     * this should return an empty list; the link tag is still replaced by its text.
     */
    fun getLinkSpans(linkId: String): List<Any>

    /**
     * Returns the color for the given color name, or `null` to leave the text uncolored.
     */
    fun getColor(colorName: String): Int?
}
