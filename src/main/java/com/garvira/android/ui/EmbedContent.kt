/*
 * Shows an image loaded from formatted text content, or hides itself when there is none; loading
 * and cancelling both go through the shared image loader.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.models.TextContent
import app.core.AppHolder

class EmbedContent(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    fun setContent(content: List<TextContent>?) {
        // Null content and a null formatter result both lead to GONE.
        val text = content?.let { AuthorFormatter.format(it) }
        if (text != null) {
            visibility = View.VISIBLE
            AppHolder.imageLoader.load(text).into(this)
        } else {
            visibility = View.GONE
        }
    }

    fun clear() {
        AppHolder.imageLoader.cancelRequest(this)
    }
}
