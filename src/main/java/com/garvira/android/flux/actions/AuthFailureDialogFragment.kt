/*
 * Fills an alert dialog for a failed authentication from the fragment arguments. setupAlertDialog
 * chooses the form: a 404 status with a product name goes to setupWrongProductDialog, which points
 * the user to the other product's app. Otherwise setupGenericDialog shows the user message, or the
 * generic unknown-error text, with a single OK button. For the other app, its launch intent opens
 * it when it is installed, and its store page is opened when it is not.
 */
package com.garvira.android.flux.actions

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.garvira.android.R

/**
 * Explains an authentication failure, offering the other app when the credentials belong to
 * another product.
 */
class AuthFailureDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {

    /**
     * The OK button has no listener, so pressing it only dismisses the dialog.
     */
    private fun setupGenericDialog(builder: AlertDialog.Builder, message: String) {
        builder.setMessage(message)
        builder.setPositiveButton(R.string.button_label_ok, null)
    }

    /**
     * Only "EDUCATION" and "PUBLIC" are known; any other value is reported and the builder is left
     * unchanged.
     */
    private fun setupWrongProductDialog(builder: AlertDialog.Builder, credentialsValidInProduct: String) {
        val context = requireContext()
        val messageResId: Int
        val marketButtonTextResId: Int
        val openButtonTextResId: Int
        val packageName: String
        // Every known branch assigns all four values and the unknown branch returns, so they are
        // always set when they are read below.
        when (credentialsValidInProduct) {
            "EDUCATION" -> {
                messageResId = R.string.label_try_education
                marketButtonTextResId = R.string.label_action_visit_education_market
                openButtonTextResId = R.string.label_action_launch_education_app
                packageName = "education.garvira.android"
            }
            "PUBLIC" -> {
                messageResId = R.string.label_try_public
                marketButtonTextResId = R.string.label_action_visit_public_market
                openButtonTextResId = R.string.label_action_launch_public_app
                packageName = "com.garvira.android"
            }
            else -> {
                eventReporter.logError("unknown product for credentials", metadata = mapOf("product" to credentialsValidInProduct))
                return
            }
        }

        builder.setMessage(messageResId)
        // Cancel takes the neutral slot, which leaves the positive button for opening the app or
        // its store page.
        builder.setNeutralButton(R.string.label_cancel, null)

        // Launch intent of the target app, if it is installed
        val targetApplicationIntent = try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, and a null intent selects the store-page button below.
            context.packageManager.getLaunchIntentForPackage(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        // Installed apps are opened directly; otherwise the button opens the app's store page.
        if (targetApplicationIntent != null) {
            builder.setPositiveButton(openButtonTextResId) { _, _ ->
                context.startActivity(targetApplicationIntent)
            }
        } else {
            // The market: URI names the package as the listing to show.
            builder.setPositiveButton(marketButtonTextResId) { _, _ ->
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                // NEW_TASK keeps the store page out of this app's task.
                webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(webIntent)
            }
        }
    }

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        val credentialsValidInProduct = arguments?.getString("credentials_valid_in_product")
        // -1 is only the default when the key is absent; null arguments also give a null status,
        // and neither equals 404.
        val statusCode = arguments?.getInt("status_code", -1)
        val userMessage = arguments?.getString("user_message")
        // A 404 alone is not enough: the wrong-product dialog needs the product name to choose its
        // texts.
        val shouldSetupWrongProductDialog = statusCode == 404 && credentialsValidInProduct != null

        if (shouldSetupWrongProductDialog) {
            // The !! cannot fail, because the flag above is only true when the product name is
            // non-null.
            setupWrongProductDialog(builder, credentialsValidInProduct!!)
        } else if (userMessage != null) {
            setupGenericDialog(builder, userMessage)
        } else {
            // This is also the path when arguments are null, since every value read above is then
            // null.
            val unknownErrorMessage = requireContext().getString(R.string.auth_error_unknown)
            setupGenericDialog(builder, unknownErrorMessage)
        }
    }
}
