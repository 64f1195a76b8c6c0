/*
 * Sets a custom peek height on a bottom-sheet dialog once it is shown, in landscape only, taking
 * the height from a dimension resource.
 */
package com.garvira.android.extensions

import android.app.Dialog
import android.content.res.Configuration
import android.widget.FrameLayout
import com.garvira.android.R
import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior

fun Dialog.configurePeekHeight() {
    // Deferred to the show listener because the sheet view exists only after showing; it replaces
    // any show listener set earlier.
    setOnShowListener { applyPeekHeight(this) }
}

private fun applyPeekHeight(dialog: Dialog) {
    // Dialogs without the Material bottom-sheet container are left unchanged.
    val bottomSheet = dialog
        .findViewById<FrameLayout?>(MaterialR.id.design_bottom_sheet)
        ?: return

    val res = bottomSheet.resources
    val sheetBehavior: BottomSheetBehavior<FrameLayout> = BottomSheetBehavior.from(bottomSheet)
    // Only landscape gets a custom peek height
    if (res.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        sheetBehavior.peekHeight = res.getDimensionPixelSize(R.dimen.peekHeight)
    }
}
