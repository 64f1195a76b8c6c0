/*
 * Asks the user to confirm deleting a review. On confirm it dispatches a DeleteReview request
 * built from the fragment arguments, and when "finish_on_confirm" is set it also leaves the
 * current screen. Cancel only closes the dialog.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.extensions.findMainNavController
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.R

class DeleteReviewConfirmationDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        // Missing ids fall back to empty strings and a missing "show_toast" to false, so the
        // request is dispatched even without arguments.
        builder
            .setMessage(R.string.delete_review_confirmation_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                store.dispatch(
                    BooksRequests.DeleteReview(
                        bookId = arguments?.getString("book_id")
                            ?: "",
                        reviewId = arguments?.getString("review_id")
                            ?: "",
                        userId = arguments?.getString("user_id")
                            ?: "",
                        showToast = arguments?.getBoolean(
                            "show_toast",
                        ) ?: false,
                    ),
                )
                if (arguments?.getBoolean(
                        "finish_on_confirm",
                    ) == true
                ) {
                    // The activity finishes only when no main nav controller is found; a pop that
                    // returns false does not finish it.
                    activity?.findMainNavController()?.popBackStack() ?: activity?.finish()
                }
            }
            .setNeutralButton(R.string.cancel, null)
    }
}
