/*
 * Base view for a reader decoration: subclasses supply a QuoteDecoration, and openQuote uses its
 * quote reference, reading context and tab to open the quote screen in Reader mode.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.garvira.android.extensions.openQuoteScreen
import com.garvira.android.features.quote.QuoteFragment

abstract class DecorationView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    abstract val decoration: QuoteDecoration

    fun openQuote() {
        context.openQuoteScreen(
            quoteMode = QuoteFragment.QuoteMode.Reader,
            quoteRef = decoration.quoteRef,
            readingContext = decoration.readingContext,
            initialTab = decoration.tab,
        )
    }
}
