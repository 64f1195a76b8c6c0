package com.garvira.android.ui

import android.view.View
import androidx.annotation.DimenRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.ListPopupWindow
import com.garvira.android.components.CellView
import com.garvira.android.R.dimen as Dimens
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.style as Styles

/**
 * Creates a popup for presenting a bunch of selectable options to a user. The popup uses a list
 * adapter.
 *
 * Optionally, you can specify a text appearance to use on the entries, along with a maximum content
 * width instead of measuring them all.
 */
fun createListPopup(
    anchorView: View,
    data: Iterable<CellView.CellData>,
    @StyleRes textAppearanceResId: Int? = Styles.TextAppearance_CellMain_Light,
    @DimenRes contentWidthResId: Int = Dimens.popup_content_width,
): ListPopupWindow {
    return ListPopupWindow(anchorView.context).also { popupWindow ->
        popupWindow.anchorView = anchorView

        // Each entry is a copy, so overriding the title appearance and click handler leaves the
        // caller's CellData untouched.
        popupWindow.setAdapter(ItemListAdapter(
            data
                .map { cellData ->
                    cellData.copy(
                        titleTextAppearanceResId = textAppearanceResId
                            ?: cellData.titleTextAppearanceResId
                    ).also {
                        // Runs the entry's own handler, if any, then always dismisses the popup.
                        it.onClick = { context ->
                            cellData.onClick?.invoke(context)
                            popupWindow.dismiss()
                        }
                    }
                }
                .toMutableList()
        ))
        // Modal, so touches outside go to the popup and dismiss it instead of reaching views
        // underneath.
        popupWindow.isModal = true
        popupWindow.setBackgroundDrawable(anchorView.context.getDrawable(Drawables.popup_background))
        // Passing 0 skips the fixed width and leaves ListPopupWindow's default content width.
        if (contentWidthResId != 0) {
            popupWindow.setContentWidth(
                anchorView.resources.getDimensionPixelSize(
                    contentWidthResId
                )
            )
        }
    }
}
