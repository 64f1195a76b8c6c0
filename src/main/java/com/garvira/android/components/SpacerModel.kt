/*
 * List model for a blank spacer view that fills a whole grid row. At bind time it sets the view's
 * height, margins and background from its constructor arguments. Height can be given in dp, px or
 * as a dimension resource, and top and bottom margins in dp or as a resource. Start and end
 * margins are given only in dp.
 */
package com.garvira.android.components

import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import com.garvira.android.extensions.dpToPx
import com.garvira.android.ui.base.BaseEpoxyModel
import java.util.UUID
import kotlin.math.roundToInt
import app.core.Logger
import com.garvira.android.R

class SpacerModel(
    key: CharSequence = UUID.randomUUID().toString(),
    private val heightDp: Float? = null,
    private val heightPx: Int? = null,
    @DimenRes private val heightResId: Int = 0,
    @DrawableRes private val backgroundResId: Int = 0,
    private val marginStartDp: Float = 0f,
    private val marginEndDp: Float = 0f,
    private val marginTopDp: Float? = null,
    @DimenRes private val marginTopResId: Int = 0,
    private val marginBottomDp: Float? = null,
    @DimenRes private val marginBottomResId: Int = 0
) : BaseEpoxyModel(R.layout.vertical_spacer) {

    init {
        // With the default key each instance gets a random id, so two spacers built without a key
        // never share one.
        id(key)
        // Returning totalSpanCount makes the spacer take every column of a grid.
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<View>(R.id.spacer).apply {
            // A resource id of 0 removes any background.
            setBackgroundResource(backgroundResId)
            val layoutParams = layoutParams as FrameLayout.LayoutParams
            // Dp wins over px, and px wins over the resource; for example, heightDp 8 with
            // heightResId set uses the dp value. With none given, the layout's own height is kept.
            when {
                heightDp != null -> layoutParams.height = dpToPx(view.context, heightDp).roundToInt()
                heightPx != null -> layoutParams.height = heightPx
                heightResId != 0 -> layoutParams.height = view.resources.getDimensionPixelSize(heightResId)
            }

            if (layoutParams.height == 0)
                // This only logs; the zero height is still applied.
                Logger.info("Zero-height VerticalSpacer alert!")

            val topMargin = when {
                marginTopDp != null -> dpToPx(view.context, marginTopDp).roundToInt()
                marginTopResId != 0 -> view.resources.getDimensionPixelSize(marginTopResId)
                else -> 0
            }

            val bottomMargin = when {
                marginBottomDp != null -> dpToPx(view.context, marginBottomDp).roundToInt()
                marginBottomResId != 0 -> view.resources.getDimensionPixelSize(marginBottomResId)
                else -> 0
            }

            layoutParams.setMargins(0, topMargin, 0, bottomMargin)
            // Start and end margins are set after setMargins, which zeroes left and right, and
            // they resolve against layout direction.
            layoutParams.marginStart = dpToPx(view.context, marginStartDp).roundToInt()
            layoutParams.marginEnd = dpToPx(view.context, marginEndDp).roundToInt()
            setLayoutParams(layoutParams)
        }
    }

}
