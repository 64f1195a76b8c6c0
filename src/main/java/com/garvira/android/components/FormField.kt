/*
 * A FrameLayout that inflates a form-field layout and drives its label, description, input,
 * message and status views. configure sets everything in one call: it stores the input type, which
 * decides whether the plain edit text or the password TextInputEditText is shown and returned by
 * input, and then applies hint, text, input flags, line limits, font, filters and IME action to
 * that view. status is set separately and shows a tinted success or error icon with text, or a
 * progress bar while loading. Child views are looked up once and then reused from a cache keyed by
 * id.
 */
package com.garvira.android.components

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import com.garvira.android.extensions.appContext
import com.garvira.android.ui.GarviraEditText
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garvira.android.R.color as Colors
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.font as Fonts
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import android.text.InputType as AndroidInputType

/**
 * 텍스트 입력과 관련된 정보들을 가지고있는 컴포넌트입니다.
 */
class FormField(
    context: Context,
    attrs: AttributeSet,
) : FrameLayout(context, attrs) {
    /**
     * Child views are inflated once in init and never replaced, so a cached lookup stays valid for
     * the life of this view.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * The cast is unchecked, so asking for an id with the wrong view type fails with a
     * ClassCastException where the result is used, not here.
     */
    private fun <T : View> findViewCached(@IdRes id: Int): T = viewCache.getOrPut(id) {
        findViewById<T>(id)
    } as T

    init {
        // viewCache is declared above this block, so it is already initialized; the layout must be
        // inflated before any findViewCached call can find a child.
        inflate(context, Layouts.formField, this)
    }

    /**
     * Written only by configure and read by input, so input returns the plain edit text until
     * configure has been called with PASSWORD.
     */
    private var inputType: InputType = InputType.TEXT

    /**
     * Setting an equal value does nothing; null and Loading both clear and hide the icon and the
     * status text, and only Loading shows the progress bar.
     */
    var status: Status? = null
        set(value) {
            // early return if value did not change
            if (field == value) return
            field = value

            // Success and Error differ only in the tint colour and the drawable; every other
            // value, including Loading, falls to the else branch.
            when (value) {
                is Status.Success -> {
                    ImageViewCompat.setImageTintList(
                        findViewCached<ImageView>(Ids.statusIcon),
                        ContextCompat.getColorStateList(context, Colors.success)
                    )
                    findViewCached<ImageView>(Ids.statusIcon).setImageResource(Drawables.success)
                    findViewCached<ImageView>(Ids.statusIcon).visibility = View.VISIBLE
                }
                is Status.Error -> {
                    ImageViewCompat.setImageTintList(
                        findViewCached<ImageView>(Ids.statusIcon),
                        ContextCompat.getColorStateList(context, Colors.error)
                    )
                    findViewCached<ImageView>(Ids.statusIcon).setImageResource(Drawables.error)
                    findViewCached<ImageView>(Ids.statusIcon).visibility = View.VISIBLE
                }
                else -> {
                    findViewCached<ImageView>(Ids.statusIcon).setImageResource(0)
                    findViewCached<ImageView>(Ids.statusIcon).visibility = View.GONE
                }
            }

            findViewCached<ProgressBar>(Ids.statusProgress).isVisible = value == Status.Loading
            // The text view is hidden whenever the chosen text is null or blank, so Success() with
            // no text shows only the icon.
            findViewCached<TextView>(Ids.statusText).apply {
                text = when (value) {
                    is Status.Success -> {
                        setTextColor(ContextCompat.getColor(context, Colors.success))
                        value.text
                    }
                    is Status.Error -> {
                        setTextColor(ContextCompat.getColor(context, Colors.error))
                        // Literal text wins over the resource id, and a textResId of 0 means no
                        // resource; for example Error(textResId = someId) shows that string, while
                        // Error() colours the view but leaves it empty and hidden.
                        when {
                            value.text != null -> value.text
                            value.textResId != 0 -> context.getString(value.textResId)
                            else -> null
                        }
                    }
                    else -> ""
                }
            }.isVisible = !findViewCached<TextView>(Ids.statusText).text.isNullOrBlank()
        }

    /**
     * Always reflects the last configured type, so callers should read it after configure rather
     * than keeping an earlier reference.
     */
    val input: EditText
        get() = when (inputType) {
            InputType.PASSWORD -> findViewCached<TextInputEditText>(Ids.passwordInput)
            else -> findViewCached<GarviraEditText>(Ids.editText)
        }

    /**
     * Every view is reset on each call, so calling again with defaults clears an earlier label,
     * description, hint, message and IME action; literal text always takes precedence over its
     * resource id, and a null or 0 id counts as absent.
     */
    fun configure(
        labelText: CharSequence? = null,
        @StringRes labelTextResId: Int? = null,
        descriptionText: CharSequence? = null,
        @StringRes descriptionTextResId: Int? = null,
        inputHint: CharSequence? = null,
        @StringRes inputHintResId: Int? = null,
        inputText: CharSequence? = null,
        @StringRes messageTextResId: Int? = null,
        messageText: CharSequence? = null,
        type: InputType = InputType.TEXT,
        allowMentions: Boolean? = false,
        minLines: Int = 1,
        action: ImeAction? = null,
    ) {
        inputType = type
        findViewCached<TextView>(Ids.label).apply {
            text = labelText ?: when (labelTextResId) {
                null, 0 -> ""
                else -> resources.getString(labelTextResId)
            }
        }.isVisible = !findViewCached<TextView>(Ids.label).text.isNullOrBlank()
        findViewCached<TextView>(Ids.description).apply {
            text = descriptionText ?: when (descriptionTextResId) {
                null, 0 -> ""
                else -> resources.getString(descriptionTextResId)
            }
        }.isVisible = !findViewCached<TextView>(Ids.description).text.isNullOrBlank()
        // Only one of the two input views is visible at a time; the password layout wraps its own
        // edit text and is toggled with it.
        if (type == InputType.PASSWORD) {
            findViewCached<TextInputEditText>(Ids.passwordInput).isVisible = true
            findViewCached<TextInputLayout>(Ids.passwordInputLayout).isVisible = true
            findViewCached<GarviraEditText>(Ids.editText).isVisible = false
        } else {
            findViewCached<TextInputLayout>(Ids.passwordInputLayout).isVisible = false
            findViewCached<TextInputEditText>(Ids.passwordInput).isVisible = false
            findViewCached<GarviraEditText>(Ids.editText).isVisible = true
            // The tokenizer is only ever added here; nothing in configure removes it if a later
            // call passes false.
            if (allowMentions == true) {
                findViewCached<GarviraEditText>(Ids.editText).setMentionTokenizer()
            }
        }
        // inputType was updated above, so input already refers to the view that was just made
        // visible.
        input.apply field@ {
            hint = inputHint ?: if (inputHintResId != null && inputHintResId != 0) {
                resources.getString(inputHintResId)
            } else {
                null
            }
            setText(inputText ?: "", TextView.BufferType.EDITABLE)
            // Selects the whole prefilled text, so typing replaces it; for inputText "abc" the
            // selection is 0 to 3, and for no text it is 0 to 0.
            setSelection(0, text.length)
            setInputType(type.inputType)
            // maxLines and minLines are set after setInputType because TextView.setInputType
            // applies its own single-line setting for types without the multi-line flag.
            maxLines = type.maxLines
            setMinLines(minLines)
            type.typeface?.let { this@field.typeface = it }
            // The type's filters are appended to the view's existing ones rather than replacing
            // them.
            type.filters?.let { filters += it }
        }
        // Only the password layout gets a visibility toggle icon, tinted with its own colour;
        // otherwise the end icon is removed.
        if (type == InputType.PASSWORD) {
            findViewCached<TextInputLayout>(Ids.passwordInputLayout).apply {
                endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
                setEndIconTintList(ContextCompat.getColorStateList(context, Colors.passwordToggle))
            }
        } else {
            findViewCached<TextInputLayout>(Ids.passwordInputLayout).endIconMode = TextInputLayout.END_ICON_NONE
        }
        findViewCached<TextView>(Ids.message).apply {
            text = messageText ?: if (messageTextResId != null && messageTextResId != 0) {
                resources.getString(messageTextResId)
            } else {
                ""
            }
        }.isVisible = !findViewCached<TextView>(Ids.message).text.isNullOrBlank()
        // The listener consumes only the configured action and only when it has a callback; Next
        // has no onClick, so it returns false and leaves the key to default handling.
        if (action != null) {
            input.imeOptions = action.imeActionId
            input.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == action.imeActionId && action.onClick != null) {
                    action.onClick?.invoke()
                    true
                } else {
                    false
                }
            }
        } else {
            // Without an action the IME action is cleared and any earlier listener is removed.
            input.imeOptions = EditorInfo.IME_ACTION_NONE
            input.setOnEditorActionListener(null)
        }
    }

    /**
     * Each entry bundles the Android input flags, line limit, optional font and optional filters
     * that configure applies to the input.
     */
    enum class InputType {
        CODE,
        EMAIL,
        PASSWORD,
        PERSON_NAME,
        TEXT,
        TEXT_MULTILINE,
        TEXT_MULTILINE_INFINITE,
        USERNAME;

        val filters: List<InputFilter>?
            get() = when (this) {
                CODE -> listOf(InputFilter.AllCaps())
                else -> null
            }

        val maxLines: Int
            get() = when (this) {
                TEXT_MULTILINE -> 5
                // Integer.MAX_VALUE effectively removes the line limit, while TEXT_MULTILINE caps
                // the field at 5 lines.
                TEXT_MULTILINE_INFINITE -> Integer.MAX_VALUE
                else -> 1
            }

        val inputType: Int
            get() = when (this) {
                CODE, USERNAME ->
                    AndroidInputType.TYPE_CLASS_TEXT or AndroidInputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                EMAIL ->
                    AndroidInputType.TYPE_CLASS_TEXT or AndroidInputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                PASSWORD ->
                    AndroidInputType.TYPE_CLASS_TEXT or AndroidInputType.TYPE_TEXT_VARIATION_PASSWORD
                PERSON_NAME ->
                    AndroidInputType.TYPE_CLASS_TEXT or AndroidInputType.TYPE_TEXT_VARIATION_PERSON_NAME or
                        AndroidInputType.TYPE_TEXT_FLAG_CAP_WORDS
                TEXT ->
                    AndroidInputType.TYPE_CLASS_TEXT or AndroidInputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                TEXT_MULTILINE, TEXT_MULTILINE_INFINITE ->
                    AndroidInputType.TYPE_CLASS_TEXT or AndroidInputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                        AndroidInputType.TYPE_TEXT_FLAG_MULTI_LINE
            }

        val typeface: Typeface?
            get() = when (this) {
                // The font is loaded from the application context each time this getter is read.
                CODE, PASSWORD, USERNAME -> ResourcesCompat.getFont(appContext, Fonts.code)
                else -> null
            }
    }

    sealed class Status {
        data class Success(
            val text: CharSequence? = null
        ) : Status()

        data class Error(
            val text: CharSequence? = null,
            @StringRes val textResId: Int = 0,
        ) : Status()

        object Loading : Status()
    }

    /**
     * imeActionId is the EditorInfo constant written to imeOptions; onClick defaults to null, so
     * Done and Go override it with a callback while Next keeps null.
     */
    sealed class ImeAction private constructor(
        val imeActionId: Int,
    ) {
        open val onClick: (() -> Unit)? = null

        data class Done(override val onClick: () -> Unit) : ImeAction(EditorInfo.IME_ACTION_DONE)
        data class Go(override val onClick: () -> Unit) : ImeAction(EditorInfo.IME_ACTION_GO)
        object Next : ImeAction(EditorInfo.IME_ACTION_NEXT)
    }
}
