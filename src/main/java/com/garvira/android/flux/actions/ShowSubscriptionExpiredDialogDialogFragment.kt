/*
 * Tells the user their subscription has expired and offers logout as the way forward. The account
 * type from the arguments chooses the message, and only teachers also get a neutral button that
 * sends feedback by email.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.extensions.getAccountType
import com.garvira.android.extensions.sendFeedbackEmail
import com.garvira.android.models.AccountType
import com.garvira.android.R

class SubscriptionExpiredDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun setupAlertDialog(builder: AlertDialog.Builder) {
    builder.setTitle(R.string.subscriptionExpiredTitle)

    val type = arguments?.getAccountType()
    builder.setMessage(
      when (type) {
        AccountType.TEACHER -> R.string.subscriptionExpiredTeacherMessage
        else -> R.string.subscriptionExpiredMessage
      }
    )

    builder
      .setPositiveButton(R.string.logout) { _, _ ->
        store.dispatch(AuthActions.Logout())
      }

    // This uses the same teacher check as the message choice, so the feedback button appears
    // exactly when the teacher message does.
    if (arguments?.getAccountType() == AccountType.TEACHER) {
      builder.setNeutralButton(R.string.sendFeedback) { _, _ ->
        sendFeedbackEmail()
      }
    }
  }
}
