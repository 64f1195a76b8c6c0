/*
 * Base bottom sheet for reading activity filters. It keeps a mutable readingActivityParams that
 * subclasses update and passes its final value to onDismissListener when the sheet is dismissed.
 * It also applies a shared dialog setup and changes the sheet's peek height on orientation
 * changes.
 */
package com.garvira.android.features.readingactivity

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.widget.FrameLayout
import com.garvira.android.extensions.setupDialog
import com.garvira.android.models.ReadingActivityParams
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.core.AppComponent as AppHost
import com.garvira.android.R.dimen as Dimens

open class ReadingActivityBottomSheetDialogFragment(var readingActivityParams: ReadingActivityParams) : BottomSheetDialogFragment(), AppHost {
    /**
     * Invoked on dismiss with whatever readingActivityParams holds at that moment; when null, no
     * one is told.
     */
    var onDismissListener: ((ReadingActivityParams) -> Unit)? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Looks up the Material sheet container inside the dialog; if the dialog or the view is
        // absent, nothing changes.
        dialog?.findViewById<FrameLayout?>(R.id.design_bottom_sheet)?.let {
            val behavior: BottomSheetBehavior<FrameLayout>
            val peekHeight: Int
            // Landscape uses a fixed peek height from dimens, and portrait goes back to
            // PEEK_HEIGHT_AUTO so the behavior computes it.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                behavior = BottomSheetBehavior.from(it)
                peekHeight = it.resources.getDimensionPixelSize(Dimens.bottom_sheet_landscape_peek_height)
            } else {
                behavior = BottomSheetBehavior.from(it)
                peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
            }

            behavior.peekHeight = peekHeight
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        setupDialog(dialog)
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Runs after the superclass's dismiss handling, so any params change made by a click
        // before dismiss is included.
        onDismissListener?.invoke(readingActivityParams)
    }
}
