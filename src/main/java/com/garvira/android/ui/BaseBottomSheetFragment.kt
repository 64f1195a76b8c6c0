package com.garvira.android.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.extensions.expandDialog
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.garvira.android.R.color as Colors
import com.garvira.android.R.dimen as Dimens

/**
 * A base class for bottom sheet modals created by this project.
 *
 * This class is responsible for some common handling to control the size and position
 * of the modal on the screen.
 */
abstract class BaseBottomSheetFragment(
    @LayoutRes private val contentLayoutId: Int = 0
) : BottomSheetDialogFragment() {
    /*
     * protected open val
     */

    /**
     * An optional `@ColorRes` value to set the background color of the modal content.
     */
    @ColorRes
    protected open val backgroundColorRes: Int? = Colors.bottom_sheet_background

    /*
     * override public open fun
     */

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only landscape gets a fixed peek height. Portrait goes back to PEEK_HEIGHT_AUTO so the
        // behavior works out the height itself. If the dialog or its sheet container is missing,
        // nothing changes.
        super.onConfigurationChanged(newConfig)

        // Adjust the peek height of the sheet to the current orientation.
        getDialog()?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.run {
            (if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                BottomSheetBehavior.from(this).apply {
                    peekHeight = resources.getDimensionPixelSize(Dimens.bottom_sheet_peek_height_landscape)
                }
            } else {
                BottomSheetBehavior.from(this).apply {
                    peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
                }
            })
        }
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Expand the modal once the dialog is shown.
        return super.onCreateDialog(savedInstanceState).also {
            // A dialog keeps a single show listener, so a subclass that sets its own replaces this
            // expand step. It runs on every show, when the sheet container already exists.
            it.setOnShowListener { dialog ->
                onDialogShow(it, dialog)
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Zero means no layout was given, and the superclass decides the view.
        return if (contentLayoutId != 0) {
            inflater.inflate(contentLayoutId, container, false)
        } else {
            super.onCreateView(inflater, container, savedInstanceState)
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
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null keeps the layout's own background. Subclasses override the property to null to turn
        // this off.
        backgroundColorRes?.let { colorRes ->
            val bgColor = ResourcesCompat.getColor(view.resources, colorRes, null)
            view.setBackgroundColor(bgColor)
        }
    }

    /*
     * companion
     */

    companion object {
        /*
         * private fun
         */

        /**
         * Expands the modal bottom sheet.
         *
         * @param dialog The current dialog.
         * @param di     The dialog interface (unused).
         */
        private fun onDialogShow(dialog: Dialog, @Suppress("UNUSED_PARAMETER") di: DialogInterface) {
            dialog.expandDialog()
        }
    }
}
