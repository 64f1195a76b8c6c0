/*
 * Shows a form's cover image and title in a list row, and tapping the row opens a
 * BookmarkedFormSelectorBottomSheet for that form's id. The string the sheet returns goes to the
 * data's callback. The cover is loaded through Picasso in bind, and that request is cancelled in
 * unbind.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.garvira.android.extensions.load
import com.garvira.android.features.bookmarks.BookmarkedFormSelectorBottomSheet
import com.garvira.android.ui.base.BaseEpoxyModel
import com.squareup.picasso.Picasso
import com.garvira.android.R

internal class BookFilterCell(
    override val data: UserFormData,
    private val fragmentManager: FragmentManager
) : BaseEpoxyModel(R.layout.list_item_book_filter) {

    init {
        // The model id pairs a fixed tag with data.toString(), so two cells whose data print the
        // same string get the same id.
        id("BookFilterCell", data.toString())
    }

    private fun showFormSelector(cell: BookFilterCell, view: View) {
        val bottomSheet = BookmarkedFormSelectorBottomSheet.create(cell.data.form.id)
        // If data.callback is null, a selection in the sheet does nothing.
        bottomSheet.formSelectedCallback = { s: String -> cell.data.callback?.invoke(s) }
        bottomSheet.show(cell.fragmentManager, null)
    }

    override fun bind(view: View) {
        Picasso.get().load(data.form.imageUrlOrDefault).into(view.findViewById<ImageView>(R.id.coverImageView))
        view.findViewById<TextView>(R.id.titleTextView).text = data.form.title
        view.setOnClickListener { showFormSelector(this, it) }
        super.bind(view)
    }

    override fun unbind(view: View) {
        // Cancelling the Picasso request keeps a late image load from landing in this view after
        // it has been unbound and reused for another row.
        Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.coverImageView))
        super.unbind(view)
    }
}
