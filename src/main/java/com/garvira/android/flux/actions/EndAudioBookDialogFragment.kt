/*
 * Shows a cancelable dialog for the form whose id arrives in the "form_id" argument, looked up in
 * the store state. The dialog fills a custom view with the form's title, authors, a fixed
 * rich-text description and a cover, and its positive button opens that form. Every view update
 * goes through a null-safe call, so a missing form still yields a dialog with empty fields.
 */
package com.garvira.android.flux.actions

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvira.android.extensions.coverRequest
import com.garvira.android.extensions.formatAuthors
import com.garvira.android.extensions.getLayoutInflater
import com.garvira.android.extensions.openForm
import com.garvira.android.flux.actions.FeedbackAction.ShowDialog.DialogFragment
import app.core.RichTextHelper
import app.core.AppHolder.imageLoader
import app.markup.getMarkupText as format
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings

class EndAudioBookDialogFragment : DialogFragment() {
    override val cancelable = true

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        val forms = store.state.forms.objects
        val id = arguments?.getString("form_id")
        val form = forms[id]

        builder.setTitle(Strings.endAudioBookTitle)

        val view = builder.context.getLayoutInflater()
                .inflate(Layouts.endAudioBookDialog, null)
        view?.findViewById<TextView?>(Ids.formTitle)?.text = form?.title
        val authorsLabel = view?.findViewById<TextView?>(Ids.formAuthors)

        authorsLabel?.text =
                formatAuthors(view.context, form?.authors)

        val descriptionView = view?.findViewById<TextView?>(Ids.formDescription)

        // The description comes from a string resource and does not depend on the form. The markup
        // formatter turns it into styled text with a RichTextHelper built on the same context.
        descriptionView?.text = builder.context.format(
                Strings.endAudioBookDescription,
                RichTextHelper(builder.context)
        )

        // The cover request is built only when the form exists. Without a form, the cover
        // ImageView keeps whatever the layout gives it.
        form?.let {
            val params = coverRequest(imageLoader, it)
            params.into(view?.findViewById<ImageView?>(Ids.formCover))
        }

        builder.setView(view)
        // If the form or its id is null, the tap opens nothing, though the dialog still closes.
        builder.setPositiveButton(Strings.endAudioBookPositive) { dialog, which ->
            form?.id?.let { view.context.openForm(it) }
        }
        // A null listener gives a button that only dismisses the dialog.
        builder.setNegativeButton(Strings.endAudioBookNegative, null)
    }
}
