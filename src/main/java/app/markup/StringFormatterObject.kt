/*
 * Wraps the markup functions in an object so callers can write StringFormatter.format(...). The
 * text and resource overloads resolve the string and then render it with the delegate. The three
 * fragment overloads all forward to Fragment.getMarkupText, so format, formatWithLinks and
 * getMarkupText give the same result.
 */
package app.markup

import android.content.Context
import android.content.res.Resources
import android.text.Spanned
import androidx.fragment.app.Fragment

/**
 * The markup functions of StringFormatter.kt under the object its callers name: a text, or a
 * string resource formatted with its arguments, rendered with [render].
 */
object StringFormatter {
    fun format(text: CharSequence, delegate: MarkupDelegate?): Spanned = text.render(delegate)

    /**
     * Arguments are substituted by getString before render sees the text, so render also sees any
     * markup characters an argument contains.
     */
    fun format(context: Context, resId: Int, delegate: MarkupDelegate?, vararg formatArgs: Any?): Spanned =
            context.getString(resId, *formatArgs).render(delegate)

    fun format(resources: Resources, resId: Int, delegate: MarkupDelegate?, vararg formatArgs: Any?): Spanned =
            resources.getString(resId, *formatArgs).render(delegate)

    fun format(fragment: Fragment, resId: Int, delegate: MarkupDelegate?, vararg formatArgs: Any): CharSequence =
            fragment.getMarkupText(resId, delegate, *formatArgs)

    fun formatWithLinks(fragment: Fragment, resId: Int, delegate: MarkupDelegate?, vararg formatArgs: Any): CharSequence =
            fragment.getMarkupText(resId, delegate, *formatArgs)

    fun getMarkupText(fragment: Fragment, resId: Int, delegate: MarkupDelegate?, vararg formatArgs: Any): CharSequence =
            fragment.getMarkupText(resId, delegate, *formatArgs)
}
