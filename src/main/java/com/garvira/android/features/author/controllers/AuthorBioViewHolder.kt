/*
 * Renders an author's biography as HTML in a single TextView, looking the author up in the store
 * by the id passed to bind.
 */
package com.garvira.android.features.author.controllers

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import app.ui.base.BaseViewHolder
import app.core.AppComponent
import com.garvira.android.R
import java.util.Locale

class AuthorBioViewHolder(parent : ViewGroup)
    : BaseViewHolder<String>(parent, R.layout.item_author_bio), AppComponent {

    init {
        // The serif font is set once per holder, and if it cannot be loaded the view keeps its
        // default typeface.
        ResourcesCompat.getFont(parent.context, R.font.pt_serif_regular)?.let {
            itemView.findViewById<TextView>(R.id.author_bio_text).typeface = it
        }
    }

    override fun unbind() {
        itemView.findViewById<TextView>(R.id.author_bio_text).text = ""
        super.unbind()
    }

    override fun bind(data: String) {
        // If the author is not in the store yet, the text is left unchanged.
        val author = store.state.authors.authors[data] ?: return
        itemView.findViewById<TextView>(R.id.author_bio_text).run {
            val language = Locale.getDefault().language
            // Prefers the entry for the device language and falls back to "en"; if neither exists,
            // the text becomes empty.
            val bio = author.biography?.get(language)
                ?: author.biography?.get("en")

            text = HtmlCompat.fromHtml(bio ?: "", 0)
        }
    }
}
