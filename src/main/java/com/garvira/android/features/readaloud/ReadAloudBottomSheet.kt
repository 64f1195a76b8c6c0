/*
 * Shows the read-aloud panel as a child fragment inside a bottom sheet dialog that opens fully
 * expanded. newInstance stores the form id, segmentation id, reading context, optional session id
 * and start sentence in the fragment arguments, and createChildFragment reads them back to build
 * the panel, so the sheet must be created through newInstance. The panel gets two callbacks: one
 * closes the sheet once recording starts, and the other shows its error text as a Snackbar on the
 * dialog.
 */
package com.garvira.android.features.readaloud

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.getSegmentationId
import com.garvira.android.extensions.getSessionId
import com.garvira.android.extensions.getStartSentenceId
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.extensions.setSegmentationId
import com.garvira.android.extensions.setSessionId
import com.garvira.android.extensions.setStartSentenceId
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.BottomSheetFragment
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar

class ReadAloudBottomSheet : BottomSheetFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Open the sheet fully expanded once it is shown
        dialog.setOnShowListener { di -> expandBottomSheet(dialog, di) }
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Every argument except the session id is required, and checkNotNull throws
     * IllegalStateException when one is missing, for example when the sheet is constructed
     * directly rather than through newInstance. dismissAllowingStateLoss lets the
     * recording-started callback close the sheet even after the host state has been saved, where a
     * plain dismiss would throw.
     */
    override fun createChildFragment(): Fragment {
        return ReadAloudPanelFragment.FACTORY.create(
            checkNotNull(arguments?.getFormId()),
            checkNotNull(arguments?.getSegmentationId()),
            checkNotNull(arguments?.getReadingContext()),
            arguments?.getSessionId(),
            checkNotNull(arguments?.getStartSentenceId()),
            onRecordingStarted = { dismissAllowingStateLoss() },
            notifyError = ::notifyError
        )
    }

    private fun notifyError(sequence: CharSequence) {
        // The dialog's content view is tried first and the window's decor view is the fallback.
        // With no dialog or window, the message is dropped without a Snackbar.
        val view = dialog?.findViewById<View>(android.R.id.content) ?: dialog?.window?.decorView
        if (view != null) Snackbar.make(view, sequence, Snackbar.LENGTH_LONG).show()
    }

    companion object {
        fun newInstance(
            formId: String,
            segmentationId: String,
            readingContext: ReadingContext,
            sessionId: String?,
            startSentenceId: Int
        ): ReadAloudBottomSheet {
            return ReadAloudBottomSheet().apply {
                arguments = Bundle().apply {
                    setFormId(formId)
                    setSegmentationId(segmentationId)
                    setReadingContext(readingContext)
                    setSessionId(sessionId)
                    setStartSentenceId(startSentenceId)
                }
            }
        }

        /**
         * Looks up the Material bottom sheet container and returns without changes if the dialog
         * has none. With skipCollapsed set, dragging the sheet down hides it instead of stopping
         * at the collapsed height.
         */
        private fun expandBottomSheet(dialog: Dialog, di: DialogInterface) {
            val bottomSheet: FrameLayout = dialog.findViewById(R.id.design_bottom_sheet) ?: return
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
        }
    }
}
