/*
 * Shows a cancelable dialog for the form whose id arrives in the "form_id" argument, looked up in
 * the store state. It follows the same steps as EndAudioBookDialogFragment with sample-specific
 * title, description and positive text. It reuses that dialog's layout and negative label. The
 * positive button opens the form when one was found.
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

class EndAudioBookSampleDialogFragment : DialogFragment() {
    override val cancelable = true

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        val forms = store.state.forms.objects
        val id = arguments?.getString("form_id")
        val form = forms[id]

        builder.setTitle(Strings.endAudioBookSampleTitle)

        // The inflated layout is the one used by EndAudioBookDialogFragment, so any change to that
        // layout's ids affects both dialogs.
        val view = builder.context.getLayoutInflater()
                .inflate(Layouts.endAudioBookDialog, null)
        view?.findViewById<TextView?>(Ids.formTitle)?.text = form?.title
        val authorsLabel = view?.findViewById<TextView?>(Ids.formAuthors)

        authorsLabel?.text =
                formatAuthors(view.context, form?.authors)

        val descriptionView = view?.findViewById<TextView?>(Ids.formDescription)

        // The text is fixed from resources and formatted with a RichTextHelper. It is the same for
        // every form.
        descriptionView?.text = builder.context.format(
                Strings.endAudioBookSampleDescription,
                RichTextHelper(builder.context)
        )

        // The cover is requested only for a found form. Otherwise the ImageView is left as
        // inflated.
        form?.let {
            val params = coverRequest(imageLoader, it)
            params.into(view?.findViewById<ImageView?>(Ids.formCover))
        }

        builder.setView(view)
        // A null form or id makes the tap do nothing beyond closing the dialog.
        builder.setPositiveButton(Strings.endAudioBookSamplePositive) { dialog, which ->
            form?.id?.let { view.context.openForm(it) }
        }
        // This shares the negative label of the full-book dialog.
        builder.setNegativeButton(Strings.endAudioBookNegative, null)
    }
}
