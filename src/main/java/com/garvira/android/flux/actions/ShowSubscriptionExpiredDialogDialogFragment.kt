package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.extensions.getAccountType
import com.garvira.android.extensions.sendFeedbackEmail
import com.garvira.android.models.AccountType
import com.garvira.android.R.string as StringRes

class SubscriptionExpiredDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun setupAlertDialog(builder: AlertDialog.Builder) {
    builder.setTitle(StringRes.subscriptionExpiredTitle)

    // With no arguments the type is null and the general message is shown.
    val type = arguments?.getAccountType()
    builder.setMessage(
      when (type) {
        AccountType.TEACHER -> StringRes.subscriptionExpiredTeacherMessage
        else -> StringRes.subscriptionExpiredMessage
      }
    )

    builder
      .setPositiveButton(StringRes.logout) { _, _ ->
        store.dispatch(AuthActions.Logout())
      }

    // Only teachers get the feedback button; everyone else can only log out.
    if (arguments?.getAccountType() == AccountType.TEACHER) {
      builder.setNeutralButton(StringRes.sendFeedback) { _, _ ->
        sendFeedbackEmail()
      }
    }
  }
}
