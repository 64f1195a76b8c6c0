/*
 * Epoxy row that shows one form, looked up by id in AppState, with its miniature, title, author
 * line, read button and an optional remove menu. mapStateToProps turns the id into FormCellProps.
 * render receives those props along with the previous ones and uses the pair to skip reconfiguring
 * the menu when the form id is unchanged. When the form is absent, render blanks the row through
 * clearViews. unbind blanks the row the same way, so a recycled view keeps no text or menu
 * listener. The menu is shown only when the row data supplies onRemoveFormClick.
 */
package com.garvira.android.components

import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.bindText
import com.garvira.android.extensions.formatAuthors
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.UploadedKind
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.R.id
import com.garvira.android.R.layout

class FormCell(owner: LifecycleOwner, override val data: FormRow) : StoreEpoxyModel<FormCellProps>(owner, layout.book_cell_list) {

    init {
        // The model id is built from formId, which lets Epoxy match this row across model
        // rebuilds.
        id("BookCellList", data.formId)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        // Link movement makes clickable spans in the author text respond to taps. It is set once
        // at inflation because it does not depend on the bound form.
        view.findViewById<TextView>(id.author).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun unbind(view: View) {
        // Clearing happens before the base unbind and drops the menu listener, which holds the
        // form from the last render.
        clearViews(view)
        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState): FormCellProps {
        return FormCellProps.fromState(state, data.formId)
    }

    override fun render(props: FormCellProps, oldProps: FormCellProps?, view: View) {
        // Let's deal with edge cases quickly
        val form = props.form ?: run {
            // When formId has no entry in state.forms.objects, the row is blanked instead of
            // keeping old content.
            clearViews(view)
            return
        }

        // Bind the miniature
        FormCell2.bindForm(
            view.findViewById(id.miniature),
            FormCell2.Data(formId = form.id, showProgress = false),
            FormCell2.FormProps(form),
            FormCell2.FormProps(oldProps?.form)
        )

        // Bind the title
        view.findViewById<TextView>(id.title).text = form.title

        // Setup the author(s)
        view.findViewById<TextView>(id.author).bindText(if (form.uploaded?.kind == UploadedKind.ARTICLE)
            form.publisher
        else
            formatAuthors(view.context, form.authors)
        )

        // Bind the read button
        view.findViewById<ReadBookAffordance>(id.read_button).bindForm(props.form)


        // Only rebind the menu button when the form changed
        if (form.id != oldProps?.form?.id) {

            // Menu button
            if (data.onRemoveFormClick != null) {
                // The menu is reconfigured only when the form id differs from the previous props.
                // On a first render, where oldProps is null, the ids always differ, so the menu is
                // set up.
                view.findViewById<ImageButton>(id.menu_button).visibility = View.VISIBLE
                view.findViewById<ImageButton>(id.menu_button).setOnClickListener {
                    // The listener holds the form from this render.
                    showFormMenu(view, form)
                }
            } else {
                view.findViewById<ImageButton>(id.menu_button).visibility = View.GONE
            }

        }
    }

    /**
     * Resets every view that render fills, so a view is left blank for both a missing form and a
     * recycled row.
     */
    private fun clearViews(view: View) {

        // Clear the miniature
        FormCell2.clearForm(view.findViewById(id.miniature))

        // Clear the text views
        view.findViewById<TextView>(id.title).text = ""
        view.findViewById<TextView>(id.author).text = ""

        // Clear the read button state
        view.findViewById<ReadBookAffordance>(id.read_button).bindForm(null)

        // Clear the menu button
        view.findViewById<ImageButton>(id.menu_button).visibility = View.GONE
        view.findViewById<ImageButton>(id.menu_button).setOnClickListener(null)
    }



    /**
     * The popup is anchored to the menu button, so it opens next to that button.
     */
    private fun showFormMenu(view: View, form: Form) {
        PopupMenu(view.context, view.findViewById<ImageButton>(id.menu_button)).apply {
            inflate(com.garvira.android.R.menu.book_cell_menu)
            setOnMenuItemClickListener { onMenuItemSelected(form, it) }
            show()
        }
    }

    private fun onMenuItemSelected(form: Form, item: MenuItem): Boolean {
        // Returning true marks the click as handled; any other item returns false and is left to
        // PopupMenu.
        return when (item.itemId) {
            id.remove -> {
                // The menu can only be opened from the listener that is set when onRemoveFormClick
                // was non-null.
                data.onRemoveFormClick!!.invoke(form)
                true
            }
            else -> false
        }
    }

}
