/*
 * Shows an add-to-shelf button for one book form, in either an icon or a text layout. Props.create
 * reads the form, whether any shelf lists its id, the signed-in user id and the offline flag from
 * the app state. bind passes these to the companion's bindButtons, which hides all four buttons
 * and then shows exactly one. A click on that button asks for login, shows an offline snackbar, or
 * opens the shelf selector dialog for the form.
 */
package com.garvira.android.components

import analytics.StoreItemType
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.garvira.android.R
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.setAddBookToShelfSource
import com.garvira.android.extensions.setFormId
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.ui.ShelfSelectorDialogFragment
import com.google.android.material.button.MaterialButton
import app.core.AppComponent

class AddBookAffordance(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    enum class Mode {
        Icon,
        Text
    }

    private companion object Presenter : AppComponent {

        /**
         * The checks run in order, so a missing user id wins over offline: a signed-out user who
         * is offline is asked to log in rather than told they are offline. If the view's context
         * yields no AppCompatActivity, the click does nothing.
         */
        private fun onAddClick(props: Props, form: Form, element: View) {
            if (props.currentUserId == null) {
                store.dispatch(AuthActions.RequestLogin(null))
            } else if (props.isOffline) {
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.you_are_currently_offline))
            } else {
                val appCompatActivity = element.context.findAppCompatActivity()
                val fragmentManager = appCompatActivity?.supportFragmentManager
                if (fragmentManager != null) {
                    // The dialog gets the form id and StoreItemType.BOOK as its add-to-shelf
                    // source through its arguments bundle.
                    val dialog = ShelfSelectorDialogFragment().also {
                        it.arguments = Bundle().also { bundle ->
                            bundle.setFormId(form.id)
                            bundle.setAddBookToShelfSource(StoreItemType.BOOK)
                        }
                    }

                    dialog.show(fragmentManager, null)
                }
            }
        }

        /**
         * rootView must hold the add_book_affordance layout, since all four buttons are looked up
         * by id and used without null checks.
         */
        fun bindButtons(props: Props?, mode: Mode, rootView: View) {

            val iconButton = rootView.findViewById<MaterialButton>(R.id.iconButton)
            val regularIconButton = rootView.findViewById<MaterialButton>(R.id.regularIconButton)
            val textButton = rootView.findViewById<MaterialButton>(R.id.textButton)
            val regularTextButton = rootView.findViewById<MaterialButton>(R.id.regularTextButton)

            // Resetting every button first stops a rebind from leaving an earlier button visible
            // or still wired to a previous form.
            listOf(iconButton, regularIconButton, textButton, regularTextButton).forEach { btn ->
                btn.setOnClickListener(null)
                btn.visibility = View.GONE
            }

            // The first of each pair is shown when the book has no library status and is in no
            // custom shelf. The second is shown for either of those cases.
            val (button, btn2) = when (mode) {
                Mode.Icon -> {
                    iconButton to regularIconButton
                }
                Mode.Text -> {
                    textButton to regularTextButton
                }
            }

            val form = props?.form

            if (props != null && form != null) {

                val clickListener = View.OnClickListener { element ->
                    onAddClick(props, form, element)
                }

                val libraryItem = form.libraryItem
                val libraryItemStatus = libraryItem?.status
                // A library status only counts when a user id is present. If a status exists but
                // the user id is null, the code falls through to the custom-shelf check.
                if (props.currentUserId != null && libraryItemStatus != null) {
                    // Icon mode keeps the layout's own label, and only Text mode replaces it.
                    if (mode == Mode.Text) {
                        btn2.setText(libraryItemStatus.shortLabelResId)
                    }

                    btn2.setIconResource(libraryItemStatus.iconResId)
                    btn2.setOnClickListener(clickListener)
                    btn2.visibility = View.VISIBLE
                } else if (props.isInCustomShelf == true) {
                    if (mode == Mode.Text) {
                        btn2.setText(R.string.label_in_your_shelves)
                    }

                    btn2.setIconResource(R.drawable.ic__check)
                    btn2.setOnClickListener(clickListener)
                    btn2.visibility = View.VISIBLE
                } else {
                    button.isEnabled = true
                    button.setOnClickListener(clickListener)
                    button.visibility = View.VISIBLE
                }
            } else {
                // Without props or a form, the first button of the pair still shows, but it is
                // disabled and has no listener.
                button.isEnabled = false
                button.setOnClickListener(null)
                button.visibility = View.VISIBLE
            }
        }
    }

    data class Props(
        val form: Form?,
        val isInCustomShelf: Boolean?,
        val currentUserId: String?,
        val isOffline: Boolean
    ) {

        companion object {

            fun create(state: AppState, formId: String): Props {
                val form = state.forms.objects[formId]
                // This is true if any shelf's items contain formId, and a shelf with null items
                // counts as not containing it. create never sets it to null, though the field
                // allows null.
                val isInCustomShelf = state.shelves.formIdsInShelf.values.let { shelves ->
                    shelves.any { shelf -> shelf.items?.contains(formId) == true }
                }
                return Props(
                    form = form,
                    isInCustomShelf = isInCustomShelf,
                    currentUserId = state.auth.id,
                    isOffline = state.ui.isOffline
                )
            }
        }
    }

    init {
        // Attaching to this FrameLayout puts the buttons under the view that bind passes as
        // rootView.
        LayoutInflater.from(context).inflate(R.layout.add_book_affordance, this, true)
    }

    fun bind(props: Props?, mode: Mode = Mode.Text) {
        Presenter.bindButtons(props, mode, this)
    }
}
