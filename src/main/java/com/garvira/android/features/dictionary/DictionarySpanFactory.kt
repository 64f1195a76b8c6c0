/*
 * Delegates every MarkupDelegate member to a RichTextHelper built from the context, except
 * getLinkHandler, which asks the subclass each time it is called and may return null.
 */
package com.garvira.android.features.dictionary

import android.content.Context
import app.core.RichTextHelper
import app.markup.MarkupDelegate

/**
 * Formats dictionary markup with the app's colours, styles and link spans; subclasses say what a
 * tapped link does through [createLinkHandler].
 */
abstract class DictionarySpanFactory(context: Context) : MarkupDelegate by RichTextHelper(context) {
    abstract fun createLinkHandler(): ((String) -> Unit)?

    override fun getLinkHandler(): ((String) -> Unit)? = createLinkHandler()
}
