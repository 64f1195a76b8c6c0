package app.markup

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Implementation of a [ClickableSpan] that prepares the necessary object for handling a click,
 * though it does not process it itself - that is done by [onLinkClicked].
 *
 * Because a standard [ClickableSpan] doesn't have access to any particular identifying tag, the
 * custom constructor allows for passing an identifier directly.
 */
class LinkSpan(private val linkId: String, private val onLinkClicked: ((String) -> Unit)?): ClickableSpan()
{
    /**
     * The span only forwards its id. With no handler, a click does nothing.
     */
    override fun onClick(widget: View)
    {
        onLinkClicked?.invoke(linkId)
    }

    // leaves the text's look unchanged, without the default link color and underline
    override fun updateDrawState(ds: TextPaint) { }
}
