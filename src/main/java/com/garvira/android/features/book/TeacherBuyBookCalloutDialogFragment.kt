/*
 * Shows a teacher a callout about buying a book, naming the form and the course taken from the app
 * state. mapStateToProps looks up the form's short title and the course name by the ids in the
 * arguments, and render formats both into the callout text. onViewCreated binds the section header
 * and a book cell for the form, then wires the buy, open and close buttons. The book cell binding
 * is released in onDestroyView.
 */
package com.garvira.android.features.book

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.garvira.android.components.BookCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.courseId
import com.garvira.android.extensions.formId
import com.garvira.android.extensions.openForm
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.StoreDialogFragment
import com.google.android.material.button.MaterialButton
import com.garvira.android.R
import app.core.RichTextHelper
import app.markup.StringFormatter

class TeacherBuyBookCalloutDialogFragment : StoreDialogFragment<TeacherBuyBookCalloutDialogFragment.Props>(R.layout.dialog_teacher_buy_book_callout) {

    /**
     * Throws if the arguments lack a course id, so the dialog must be built with createArguments.
     */
    private val courseId: String
        get() = checkNotNull(arguments?.courseId)

    /**
     * Throws IllegalStateException when the arguments lack a form id.
     */
    private val formId: String
        get() = checkNotNull(arguments?.formId)

    /**
     * Opens the buy_book_url string resource with ACTION_VIEW and leaves the dialog open.
     */
    private fun openPurchaseLink(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.buy_book_url))))
    }

    /**
     * Navigates to the form using the view's context, then closes the dialog.
     */
    private fun openFormDetails(view: View) {
        view.context.openForm(formId = formId)
        dismiss()
    }

    private fun dismissOnClick(view: View) {
        dismiss()
    }

    data class Props(
        val formTitle: String?,
        val courseName: String?
    )

    override fun render(props: Props, prev: Props?) {
        /**
         * Skipped when there is no view, because the text lives in the inflated layout.
         */
        view?.let {
            it.findViewById<TextView>(R.id.callout_text).text = StringFormatter.format(
                it.context,
                R.string.teacher_buy_book_callout,
                RichTextHelper(it.context),
                props.formTitle,
                props.courseName
            )
        }
    }

    override fun onDestroyView() {
        // Undoes the bind made in onViewCreated, before the base class tears the view down.
        view?.findViewById<BookCell>(R.id.book_cell)?.unbind()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SectionMedium>(R.id.section_header).bind(
            SectionMedium.Data(
                titleResId = R.string.teacher_buy_book_title,
                backgroundResId = R.color.section_background
            )
        )

        // Tied to the view lifecycle owner. The null clickHandler leaves the cell without a tap
        // action, so the form is opened through open_book_button instead.
        view.findViewById<BookCell>(R.id.book_cell).bind(viewLifecycleOwner, (BookCell.CellData.Form(formId = formId, hideChevron = true).apply { clickHandler = null }))
        view.findViewById<MaterialButton>(R.id.buy_button).setOnClickListener(::openPurchaseLink)
        // A lambda is used because openFormDetails needs the root view; the other buttons pass
        // function references that receive the clicked button.
        view.findViewById<MaterialButton>(R.id.open_book_button).setOnClickListener { openFormDetails(view) }
        view.findViewById<MaterialButton>(R.id.close_button).setOnClickListener(::dismissOnClick)
    }

    /**
     * A form or course missing from the state gives a null field, and that null is passed to the
     * formatter unchanged.
     */
    override fun mapStateToProps(state: AppState): Props {
        return Props(
            formTitle = state.forms.objects[formId]?.shortTitle,
            courseName = state.courses.courses[courseId]?.name
        )
    }

    companion object Factory {
        /**
         * Both ids are required: the courseId and formId getters throw if either one is absent.
         */
        fun createArguments(formId: String, courseId: String) = Bundle().apply {
            this.formId = formId
            this.courseId = courseId
        }
    }
}
