/*
 * A generic list row whose look comes entirely from a CellData: start and end icons with one
 * shared tint, a top description, title, label, bottom description, start padding, background
 * colour, separator and an optional click action. One binder, CellBinder, applies a CellData to
 * any inflated a_cell layout. Three hosts call it: CellView itself, CellViewHolder and the
 * CellItem model. Each text slot prefers its CharSequence, then its resource id, then empty text,
 * and it hides itself when blank. Binding null only removes the click listener.
 */
package com.garvira.android.components

import app.ui.base.BaseViewHolder
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.ui.base.BaseEpoxyModel
import kotlin.math.roundToInt
import com.garvira.android.R.color as Colors
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.style as Styles

class CellView
constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs) {

    init {
        inflate(context, Layouts.a_cell, this)
    }

    fun bind(data: CellData?) {
        // Keeps the bound data on the view under cellDataTag and passes it to the same binder the
        // list hosts use.
        setTag(Ids.cellDataTag, data)

        CellBinder.bind(this, data)
    }

    // For every resource id field, 0 means not set. onClick is outside the constructor, so it is
    // left out of equals and toString.
    data class CellData(
            @DrawableRes val startIconResId: Int = 0,
            @DrawableRes val endIconResId: Int = 0,
            @ColorRes val iconTintResId: Int = Colors.defaultIconTint,
            val topDescription: CharSequence? = null,
            val topDescriptionResId: Int = 0,
            val title: CharSequence? = null,
            @StringRes val titleResId: Int = 0,
            @StyleRes val titleTextAppearanceResId: Int = Styles.titleStyle,
            @ColorRes val titleTextColorId: Int = 0,
            val titleMaxLines: Int? = null,
            val titleTruncateAt: TextUtils.TruncateAt? = null,
            val titleTextAlignment: Int = View.TEXT_ALIGNMENT_TEXT_START,
            val label: CharSequence? = null,
            @StringRes val labelResId: Int = 0,
            val bottomDescription: CharSequence? = null,
            val bottomDescriptionResId: Int = 0,
            val paddingStartDp: Float = 0f,
            val showSeparator: Boolean = false,
            @ColorRes val backgroundColor: Int = 0,
            @ColorRes val detailTopTextColorId: Int = 0,
            val alignItemsTop: Boolean = false
    ) {
        /**
         * Pass null if you do not want cell to be clickable
         */
        var onClick: ((Context) -> Unit)? = null
    }

    private companion object CellBinder {
        /**
         * Shared by all three hosts so they render a given CellData in the same way.
         */
        fun bind(
                view: View,
                data: CellData?
        ) {
            // On null, texts, icons, colours and padding from the last bind stay in place until
            // the next bind.
            if (data == null) {
                view.setOnClickListener(null)

                return
            }

            view.findViewById<TextView>(Ids.topDescriptionView)
                .apply {
                    // Literal text wins over the resource: topDescription "A" with a resId set
                    // shows "A". With neither set, the text is empty and the view is set to GONE
                    // below.
                    text = data.topDescription ?: if (data.topDescriptionResId != 0) view.resources.getString(data.topDescriptionResId) else ""

                    visibility = if (text.isNotBlank()) View.VISIBLE else View.GONE
                    // With no colour id, the view keeps whatever text colour it already has.
                    if (data.detailTopTextColorId != 0) {
                        setTextColor(ContextCompat.getColor(view.context, data.detailTopTextColorId))
                    }
                }

            run {
                // One tint list goes to both icons. A tint id of 0 clears the tint, so the
                // drawables show their own colours.
                if (data.iconTintResId != 0) {
                    val tintList = ContextCompat.getColorStateList(view.context, data.iconTintResId)

                    ImageViewCompat.setImageTintList(view.findViewById<ImageView>(Ids.startIconView), tintList)
                    ImageViewCompat.setImageTintList(view.findViewById<ImageView>(Ids.endIconView), tintList)
                } else {
                    ImageViewCompat.setImageTintList(view.findViewById<ImageView>(Ids.startIconView), null)
                    ImageViewCompat.setImageTintList(view.findViewById<ImageView>(Ids.endIconView), null)
                }

                // An icon id of 0 hides that icon with GONE, so it takes up no space.
                if (data.startIconResId != 0) {
                    view.findViewById<ImageView>(Ids.startIconView)
                        .apply {
                            setImageResource(data.startIconResId)
                            visibility = View.VISIBLE
                        }
                } else {
                    view.findViewById<ImageView>(Ids.startIconView).visibility = View.GONE
                }

                if (data.endIconResId != 0) {
                    view.findViewById<ImageView>(Ids.endIconView)
                        .apply {
                            setImageResource(data.endIconResId)
                            visibility = View.VISIBLE
                        }
                } else {
                    view.findViewById<ImageView>(Ids.endIconView).visibility = View.GONE
                }
            }

            view.findViewById<TextView>(Ids.titleView)
                .apply {
                    text = data.title ?: if (data.titleResId != 0) view.resources.getString(data.titleResId) else ""

                    // A title made only of whitespace also counts as empty and is hidden.
                    visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE

                    // Both cases are set on every bind. A null limit becomes Integer.MAX_VALUE, so
                    // a reused view never keeps an earlier line limit.
                    if (data.titleMaxLines == null) {
                        maxLines = Integer.MAX_VALUE
                    } else {
                        maxLines = data.titleMaxLines
                    }

                    ellipsize = data.titleTruncateAt

                    textAlignment = data.titleTextAlignment

                    // The text appearance is applied first because it can carry its own colour.
                    // The setTextColor that follows overrides it, falling back to defaultTextColor
                    // when no colour id is given.
                    TextViewCompat.setTextAppearance(this, data.titleTextAppearanceResId)
                    setTextColor(ContextCompat.getColorStateList(view.context,
                            if (data.titleTextColorId != 0) {
                                data.titleTextColorId
                            } else {
                                Colors.defaultTextColor
                            })
                    )
                }

            view.findViewById<TextView>(Ids.labelView)
                .apply {
                    text = data.label ?: if (data.labelResId != 0) view.resources.getString(data.labelResId) else ""

                    visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
                }

            view.findViewById<TextView>(Ids.bottomDescriptionView)
                .apply {
                    text = data.bottomDescription ?: if (data.bottomDescriptionResId != 0) view.resources.getString(data.bottomDescriptionResId) else ""

                    visibility = if (text.isNotBlank()) View.VISIBLE else View.GONE
                }

            view.findViewById<ConstraintLayout>(Ids.container)
                .apply {
                    // Only the start padding changes, and the top, end and bottom padding are
                    // kept. The dp value goes through dpToPx and is rounded to the nearest pixel,
                    // so 31.6 becomes 32.
                    setPaddingRelative(
                            view.context.dpToPx(data.paddingStartDp).roundToInt(),
                            paddingTop,
                            paddingEnd,
                            paddingBottom
                    )
                }

            view.findViewById<ConstraintLayout>(Ids.container).apply {
                // The row's own colour sits under the click ripple; 0 leaves the row clear.
                if (data.backgroundColor != 0) setBackgroundColor(ContextCompat.getColor(view.context, data.backgroundColor))
                else background = null
                // Icons sit at the top of tall rows when asked, else centred.
                listOf(Ids.startIconView, Ids.endIconView).forEach { id ->
                    val icon = findViewById<ImageView>(id)
                    (icon.layoutParams as? ConstraintLayout.LayoutParams)?.let {
                        // A bias of 0 pins each icon to the top of its constraint range, and 0.5
                        // centres it. Assigning layoutParams back makes the change apply.
                        it.verticalBias = if (data.alignItemsTop) 0f else 0.5f
                        icon.layoutParams = it
                    }
                }
            }

            view.findViewById<View>(Ids.separatorView).apply {
                // The separator is shown only when asked for, and it is GONE otherwise.
                visibility = if (data.showSeparator) View.VISIBLE else View.GONE
            }

            if (data.onClick != null) {
                // Only clickable rows get the selectable background. Non-clickable rows have
                // theirs removed, so no press feedback shows.
                view.setSelectableBackground()
                // The lambda reads data.onClick when the tap happens, not when the row is bound.
                view.setOnClickListener { data.onClick?.invoke(view.context) }
            } else {
                view.setBackgroundResource(0)
                view.setOnClickListener(null)
            }
        }
    }

    // Adapts the binder to a view holder that inflates a_cell.
    class CellViewHolder(parent: ViewGroup) :
            BaseViewHolder<CellData>(parent, Layouts.a_cell) {

        override fun bind(data: CellData) {
            CellBinder.bind(itemView, data)
        }

        override fun unbind() {
            // Binding null removes the click listener before the base unbind runs.
            CellBinder.bind(itemView, null)

            super.unbind()
        }
    }

    class CellItem(data: CellData) :
            BaseEpoxyModel(Layouts.a_cell) {

        override val data = data

        init {
            // The id comes from the data's toString, so rows with equal constructor fields share
            // an id even when their onClick differs.
            id("DefaultCell", data.toString())
        }

        override fun bind(view: View) {
            super.bind(view)

            CellBinder.bind(view, data)
        }

        override fun unbind(view: View) {
            // The click listener is removed before the base unbind runs.
            CellBinder.bind(view, null)

            super.unbind(view)
        }
    }
}
