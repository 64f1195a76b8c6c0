/*
 * A compound list row: a FrameLayout inflates a layout holding a CheckBox and a divider, then
 * exposes the checked state, text, icon, separator and click callback by forwarding them to those
 * children. Mode picks the radio or checkbox button drawable, and each change of the checked state
 * switches between the checked and unchecked text appearance and font. CheckboxItem binds an
 * immutable Data to a recycled row. For each bind it first resets the row, then applies mode,
 * text, icon, checked state, separator and listener. A remote icon arrives later through
 * IconTarget.
 */
package com.garvira.android.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import app.core.AppHolder
import app.image.ImageUrls
import com.garvira.android.R
import com.garvira.android.extensions.replaceStartDrawable
import com.garvira.android.extensions.resize
import com.garvira.android.extensions.setStartDrawable
import com.garvira.android.extensions.applyTintList
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.base.BaseEpoxyModel
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class OsCellCheckbox(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs)
{
    /**
     * Declared before the init blocks because the first one applies these colors; declared after
     * them it would still be null there.
     */
    private val textColors: ColorStateList? = ContextCompat.getColorStateList(context, R.color.os_cell_checkbox_text)

    private var onClickListenerHolder: ((OsCellCheckbox) -> Unit)? = null

    /**
     * Invoked from the inner CheckBox's click listener with this row, not the CheckBox, as
     * argument.
     */
    var onClick: ((OsCellCheckbox) -> Unit)?
    get() = onClickListenerHolder
    set(value)
    {
        onClickListenerHolder = value
    }

    // Declared before the init blocks so that this default is stored before the attribute
    // value goes through the setter.
    var mode: Mode = Mode.RADIO
    set(value)
    {
        // The drawable is replaced only when the mode changes. The first init block applies the
        // initial one itself.
        if(field != value)
        {
            field = value

            AppCompatResources.getDrawable(context, value.getLabelRes())?.let {
                findViewById<CheckBox>(R.id.checkbox).replaceStartDrawable(it)
            }
        }
    }

    init
    {
        // Must run before any findViewById call below, which all expect the inflated CheckBox.
        View.inflate(context, R.layout.view_os_cell_checkbox, this)

        context.theme.obtainStyledAttributes(attrs, R.styleable.OsCellCheckbox, 0, 0).run()
        {
            findViewById<CheckBox>(R.id.checkbox).setTextColor(textColors)

            // Goes through the mode setter above. An out-of-range ordinal in the attribute makes
            // fromOrdinal throw.
            mode = Mode.fromOrdinal(getInteger(R.styleable.OsCellCheckbox_mode, Mode.RADIO.ordinal))
            AppCompatResources.getDrawable(context, mode.getLabelRes())?.let {
                findViewById<CheckBox>(R.id.checkbox).replaceStartDrawable(it)
            }

            // A missing text attribute leaves the layout's own text in place.
            getString(R.styleable.OsCellCheckbox_text)?.let {
                findViewById<CheckBox>(R.id.checkbox).text = it
            }

            // XML icons are always tinted with the text colors, unlike setIcon, where tinting is
            // optional.
            getDrawable(R.styleable.OsCellCheckbox_icon)?.let {
                findViewById<CheckBox>(R.id.checkbox).setStartDrawable(it.applyTintList(textColors))
            }

            recycle()
        }
    }

    /**
     * A single lazily created instance, so the request started in bind and the cancelRequest in
     * resetCheckbox refer to the same target.
     */
    val iconTarget: Target by lazy { IconTarget(this) }

    init
    {
        findViewById<CheckBox>(R.id.checkbox).setOnClickListener {
            onClick?.invoke(this)
        }
        // Fires only on actual changes, so the initial state also needs onAttachedToWindow.
        findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            updateAppearance(isChecked = isChecked)
        }
    }

    /**
     * Pixel width requested from ImageUrls for remote icons.
     */
    val iconSize: Int get() = resources.getDimensionPixelSize(R.dimen.os_cell_checkbox_icon_size)

    var showSeparator: Boolean
    get() = findViewById<DividerView>(R.id.separator).isVisible
    set(value) { findViewById<DividerView>(R.id.separator).isVisible = value }

    var isChecked: Boolean
    get() = findViewById<CheckBox>(R.id.checkbox).isChecked
    set(value)
    {
        findViewById<CheckBox>(R.id.checkbox).isChecked = value
    }

    var text: CharSequence
    get() = findViewById<CheckBox>(R.id.checkbox).text
    set(value) { findViewById<CheckBox>(R.id.checkbox).text = value }

    private fun updateAppearance(isChecked: Boolean)
    {
        TextViewCompat.setTextAppearance(findViewById<CheckBox>(R.id.checkbox), when
        {
            isChecked -> R.style.TextAppearance_OsCellCheckbox_Checked
            else -> R.style.TextAppearance_OsCellCheckbox_Unchecked
        })

        findViewById<CheckBox>(R.id.checkbox).typeface = when
        {
            isChecked -> ResourcesCompat.getFont(context, R.font.os_cell_checkbox_checked)
            else -> ResourcesCompat.getFont(context, R.font.os_cell_checkbox_unchecked)
        }

        // Set last so these colors override any color the text appearance above applies.
        findViewById<CheckBox>(R.id.checkbox).setTextColor(textColors)
    }

    /**
     * Applies the appearance for a checked state set before attachment, including the one from
     * XML, which fired no change listener.
     */
    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()
        updateAppearance(isChecked)
    }

    override fun setEnabled(enabled: Boolean)
    {
        super.setEnabled(enabled)
        findViewById<CheckBox>(R.id.checkbox).isEnabled = enabled
    }

    /**
     * Reports the CheckBox's state, which setEnabled keeps equal to this view's own.
     */
    override fun isEnabled(): Boolean
    {
        return findViewById<CheckBox>(R.id.checkbox).isEnabled
    }

    /**
     * A zero id is ignored, leaving the current icon untouched.
     */
    fun setIconResource(iconRes: Int, tintedIcon: Boolean)
    {
        if(iconRes != 0)
        {
            setIcon(AppCompatResources.getDrawable(context, iconRes), tintedIcon)
        }
    }

    /**
     * A null drawable stays null even when tintedIcon is true.
     */
    fun setIcon(drawable: Drawable?, tintedIcon: Boolean)
    {
        var icon = drawable

        if(tintedIcon)
        {
            icon = drawable?.applyTintList(textColors)
        }

        findViewById<CheckBox>(R.id.checkbox).setStartDrawable(icon)
    }

    data class Data(
        val mode: Mode = Mode.CHECKBOX,
        val text: CharSequence? = null,
        @StringRes val textResId: Int = 0,
        @DrawableRes val iconResId: Int = 0,
        val iconUrl: String? = null,
        val tintedIcon: Boolean = true,
        val isChecked: Boolean = false,
        val showSeparator: Boolean = true
    )
    {
        /**
         * Kept out of the constructor, so toString, equals and the model id ignore it. Two items
         * differing only in listener get the same id.
         */
        var onClickListener: ((OsCellCheckbox) -> Unit)? = null
    }

    class CheckboxItem(private val checkboxData: Data): BaseEpoxyModel(R.layout.item_os_cell_checkbox)
    {
        init
        {
            // Built from Data.toString, so the id covers every constructor field.
            id("OsCellCheckbox", data.toString())
        }

        /**
         * Cancels any pending remote icon so a late bitmap for a previous item cannot land on this
         * recycled row. Unchecking fires the appearance update, and the listener is cleared.
         */
        private fun resetCheckbox(view: View) = with(view.findViewById<OsCellCheckbox>(R.id.cellCheckbox))
        {
            AppHolder.imageLoader.cancelRequest(iconTarget)
            setIcon(null, false)
            isChecked = false
            onClick = null
        }

        override val data get() = checkboxData

        override fun bind(view: View)
        {
            super.bind(view)
            resetCheckbox(view)

            val data = checkboxData

            view.findViewById<OsCellCheckbox>(R.id.cellCheckbox).apply()
            {
                mode = data.mode
                // Literal text wins, then the resource id, then an empty string. For example, text
                // null and textResId 0 gives "".
                text = data.text ?: when
                {
                    data.textResId != 0 -> view.resources.getString(data.textResId)
                    else -> ""
                }

                when
                {
                    // A resource id takes precedence over a URL. With neither, the icon stays null
                    // from the reset.
                    data.iconResId != 0 -> setIconResource(data.iconResId, data.tintedIcon)
                    data.iconUrl != null ->
                    {
                        AppHolder.imageLoader.load(with(ImageUrls)
                        {
                            withWidth(data.iconUrl, iconSize)
                        })
                        .into(iconTarget)
                    }
                }

                isChecked = data.isChecked
                showSeparator = data.showSeparator

                // Assigned after isChecked, so programmatic checking in bind never reaches the new
                // listener; clicks alone invoke it.
                onClick = data.onClickListener
            }
        }

        override fun unbind(view: View)
        {
            resetCheckbox(view)
            super.unbind(view)
        }
    }

    enum class Mode
    {
        RADIO,
        CHECKBOX;

        @DrawableRes
        fun getLabelRes(): Int
        {
            return when(this)
            {
                RADIO -> R.drawable.os_radio_button
                CHECKBOX -> R.drawable.os_checkbox_button
            }
        }

        companion object
        {
            // Ordinal 0 gives RADIO, 1 gives CHECKBOX.
            fun fromOrdinal(ordinal: Int): Mode
            {
                return Mode.values()[ordinal]
            }
        }
    }

    private class IconTarget(
        private val checkbox: OsCellCheckbox
    ): Target
    {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?)
        {
            bitmap?.let {
                // Loaded bitmaps are never tinted.
                checkbox.setIcon(it.resize(0f, 0).toDrawable(checkbox.resources), false)
            }
        }

        // On failure the icon stays as the reset left it.
        override fun onBitmapFailed(e: Exception?, drawable: Drawable?) = Unit
        override fun onPrepareLoad(drawable: Drawable?) = Unit
    }
}
