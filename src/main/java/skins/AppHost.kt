/*
 * Builds a horizontal row of square image buttons inside a focusable popup shown under the anchor.
 * Each button's click reports the choice first and then dismisses the popup, so the callback runs
 * while the row is still showing.
 */
package skins

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import com.garvira.android.R
import com.garvira.android.features.reactions.EmojiLibrary

/**
 * The skin-tone picker of the reactions picker: a row under the anchor with the emoji as it is and
 * each of its skins. Choosing one hands its index among the skins to the callback (null for the
 * emoji as it is) and closes the row.
 */
object AppHost {
    fun showSkinPicker(emoji: EmojiLibrary.Emoji, anchor: View, onSkinSelected: (Int?) -> Unit) {
        val context = anchor.context
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val popup = PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        val size = context.resources.getDimensionPixelSize(R.dimen.grid_item_size)
        (listOf(emoji) + emoji.skins.orEmpty()).forEachIndexed { index, choice ->
            row.addView(ImageButton(context).apply {
                setImageResource(choice.getDrawableResId(context))
                contentDescription = choice.char
                setOnClickListener {
                    // Button index 0 is the base emoji. With skins [a, b, c], the third button
                    // (index 2) reports 1, which is b's index among the skins.
                    onSkinSelected(if (index == 0) null else index - 1)
                    popup.dismiss()
                }
            }, LinearLayout.LayoutParams(size, size))
        }
        popup.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.white)))
        popup.showAsDropDown(anchor)
    }
}
