package com.garvira.android.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.garvira.android.components.FormField
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts

class TextInputDialog
    : BaseBottomSheetFragment(Layouts.dialog_text_input)
{
    /*
     * public var
     */

    /** An optional function to call when the user submits the dialog. */
    var onSubmit: ((text: String) -> Unit)? = null

    /** An optional function to validate the input text. */
    var validator: ((text: String) -> FormField.Status.Error?)? = null

    /*
     * private fun
     */

    /**
     * Validate the input, then dismiss the dialog and apply the changes.
     *
     * @return Nothing
     */
    private fun submit() {
        // Returns without submitting if the view or field is gone. The text is read once, so the
        // validator and onSubmit see the same string.
        val editText = view?.findViewById<FormField>(Ids.field)?.input?.text?.toString() ?: return

        // If we have a validator, use it.
        validator?.let { validate ->
            validate(editText)?.let { error: FormField.Status.Error ->
                view?.findViewById<FormField>(Ids.field)?.let {
                    it.status = error
                }
                // On a validation error the error stays on the field, the dialog stays open and
                // onSubmit is not called.
                return
            }
        }

        // Otherwise, clear any error messages and shut down the modal.
        view?.findViewById<FormField>(Ids.field)?.apply {
            // A previous error is cleared before the callback runs and the dialog closes.
            status = null
        }

        // The callback runs before dismiss(), while the view still exists.
        onSubmit?.invoke(editText)
        dismiss()
    }

    /*
     * override public fun
     */

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            // The cast relies on the superclass creating a BottomSheetDialog. This listener
            // replaces the one set by the base class, so only expandSheet runs on show.
            val dialog = it as BottomSheetDialog
            dialog.setOnShowListener { di -> expandSheet(dialog, di) }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun onStart() {
        super.onStart()
        // Done in onStart, after the view exists, so focus and the keyboard are requested every
        // time the dialog becomes visible.
        view?.findViewById<FormField>(Ids.field)?.input?.requestFocusAndShowKeyboard()
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Apply the form settings.
        val titleText = arguments?.getCharSequence("title_text")
        // getInt returns 0 for a missing key. This is null only without arguments, and the zero
        // check below treats 0 as not set. Literal text wins over the resource id, and the title
        // is hidden when neither is set.
        val titleTextResId = arguments?.getInt("title_text_res_id")
        titleText?.let {
                view.findViewById<TextView>(Ids.title).apply {
                text = it
                visibility = View.VISIBLE
            }
        } ?: run {
            titleTextResId?.takeIf { it != 0 }?.let {
                view.findViewById<TextView>(Ids.title).apply {
                    text = view.context.getString(it)
                    visibility = View.VISIBLE
                }

            } ?: run {
                view.findViewById<TextView>(Ids.title).apply {
                    visibility = View.GONE
                }
            }
        }

        // valueOf throws on an unknown name. The builder always writes a valid type.name, and a
        // missing key falls back to TEXT.
        val inputType = arguments?.getString("type")?.let { FormField.InputType.valueOf(it) } ?: FormField.InputType.TEXT
        view.findViewById<FormField>(Ids.field).run {
            val labelText = arguments?.getCharSequence("label_text")
            val labelTextResId = arguments?.getInt("label_text_res_id")
            val hintText = arguments?.getCharSequence("hint_text")
            val hintTextResId = arguments?.getInt("hint_text_res_id")
            val inputText = arguments?.getCharSequence("input_text")
            val allowMentions = arguments?.getBoolean("allow_mentions") ?: false

            configure(
                labelText = labelText,
                labelTextResId = labelTextResId,
                inputHint = hintText,
                inputHintResId = hintTextResId,
                inputText = inputText,
                type = inputType,
                allowMentions = allowMentions,
                action = when (inputType) {
                    // Multiline types get no IME action handler, so the keyboard action never
                    // submits them.
                    FormField.InputType.TEXT_MULTILINE,
                    FormField.InputType.TEXT_MULTILINE_INFINITE -> {
                        null
                    }
                    else -> FormField.ImeAction.Done { submit() }
                }
            )
        }

        // Now we handle the button title and its click listener.
        val buttonText = arguments?.getCharSequence("button_text")
        val buttonTextResId = arguments?.getInt("button_text_res_id")
        view.findViewById<Button>(Ids.button).run {
            buttonText?.let {
                text = it
                visibility = View.VISIBLE
            } ?: run {
                buttonTextResId?.takeIf { buttonTextResId != 0 }?.let {
                    text = view.context.getString(it)
                    visibility = View.VISIBLE
                } ?: run {
                    visibility = View.GONE
                }
            }

            // A null listener is passed when the button is hidden, which clears any earlier
            // listener.
            setOnClickListener(visibility.takeIf { it == View.VISIBLE }?.let { View.OnClickListener { submit() } })
        }

        // While the field is touched, the parent is told not to intercept, so scrolling inside the
        // input does not drag the sheet. Interception is allowed again on ACTION_UP. ACTION_MASK
        // strips the pointer index bits.
        view.findViewById<FormField>(Ids.field).input.setOnTouchListener { v, event ->
            // If the user scrolls, don't let it close the drawer.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_UP ->
                    v.parent?.requestDisallowInterceptTouchEvent(false)

                else ->
                    v.parent?.requestDisallowInterceptTouchEvent(true)
            }
            // False lets the input still handle the event itself.
            false
        }
    }

    /*
     * companion
     */

    private companion object {
        /*
         * private fun
         */

        /**
         * Expands the modal bottom sheet.
         *
         * @param dialog The current dialog.
         * @param di     The dialog interface (unused).
         */
        private fun expandSheet(dialog: BottomSheetDialog, @Suppress("UNUSED_PARAMETER") di: DialogInterface) {
            // Without the sheet container, nothing is changed.
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                ?: return

            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // With skipCollapsed and isHideable, a downward drag goes straight from expanded to
            // hidden instead of stopping at the peek height.
            behavior.skipCollapsed = true
            behavior.isHideable = true
            behavior.isFitToContents = true
        }
    }

    /*
     * class
     */

    /**
     * A builder class for `TextInputDialog` instances.
     */
    class TextInputDialogBuilder {
        /*
         * public var
         */

        /** An optional resource value to display as the button title text if the native text is null. */
        var buttonTextResId: Int? = null

        /** An optional `String` value to display as the button title text. */
        var buttonText: CharSequence? = null

        /** Whether mentions are allowed in the input field. */
        var allowMentions: Boolean? = false

        /** An optional initial text of the input field. */
        var inputText: CharSequence? = null

        /** An optional resource value to display as the hint if the native text is null. */
        var hintTextResId: Int? = null

        /** An optional `String` value to display as the field's hint text. */
        var hintText: CharSequence? = null

        /** An optional `@StringRes` value to display as the label if the native text is null. */
        @StringRes var labelTextResId: Int? = null

        /** An optional `String` value to display as the field's label text. */
        var labelText: CharSequence? = null

        /** An optional `String` value to display as the alert title text. */
        var titleText: CharSequence? = null

        /** An optional resource value to display as the alert title text if the native text is null. */
        var titleTextResId: Int? = null

        /** The input text field type. */
        var type: FormField.InputType = FormField.InputType.TEXT

        /*
         * public fun
         */

        /**
         * Creates a new dialog for the configured properties.
         *
         * @return The dialog.
         */
        fun build(): TextInputDialog {
            val alert = TextInputDialog()
            val args = Bundle()

            // Optional values are only stored when non-null, so an absent key falls back to the
            // defaults in onViewCreated.
            titleText?.let { args.putCharSequence("title_text", it) }
            titleTextResId?.let { args.putInt("title_text_res_id", it) }
            labelText?.let { args.putCharSequence("label_text", it) }
            labelTextResId?.let { args.putInt("label_text_res_id", it) }
            hintText?.let { args.putCharSequence("hint_text", it) }
            hintTextResId?.let { args.putInt("hint_text_res_id", it) }
            inputText?.let { args.putCharSequence("input_text", it) }
            args.putString("type", type.name)
            buttonText?.let { args.putCharSequence("button_text", it) }
            buttonTextResId?.let { args.putInt("button_text_res_id", it) }
            // A null allowMentions leaves the key out, and it is then read as false.
            allowMentions?.let { args.putBoolean("allow_mentions", it) }

            alert.arguments = args
            return alert
        }
    }
}
