/*
 * Sends a request for one form as soon as the dialog is shown, then closes it and reports the
 * result in a snackbar. onViewCreated makes the dialog non-cancelable and launches requestForm in
 * the view's lifecycle scope. The job is kept so that the cancel button can stop the request
 * before it dismisses the dialog.
 */
package com.garvira.android.features.book

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.garvira.android.extensions.formId
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.ui.base.BaseDialogFragment
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import com.garvira.android.R

/**
 * Dialog shown while a request for a form is sent; reports the outcome in a snackbar.
 */
class RequestFormDialogFragment : BaseDialogFragment(R.layout.dialog_request_form) {

    private var loadJob: Job? = null

    /**
     * Clearing the reference makes a second call do nothing.
     */
    private fun cancelLoad() {
        loadJob?.cancel()
        loadJob = null
    }

    private fun cancelAndDismiss(view: View) {
        cancelLoad()
        dismiss()
    }

    /**
     * Dispatches the request and suspends until awaitCompletion returns. Any exception other than
     * cancellation, from the dispatch or the wait, shows the failure snackbar and closes the
     * dialog.
     */
    private suspend fun requestForm(formId : kotlin.String) {
        try {
            val action = FormsRequests.Request(formId)

            store.dispatch(action)

            action.awaitCompletion()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the job, from the cancel button or from the view scope
            // ending, stops the coroutine instead of being reported as a failed request.
            throw e
        } catch (e: Exception) {
            store.dispatch(FeedbackAction.ShowSnackbar(R.string.form_request_failed))
            dismiss()
            return
        }
        try {
            // Reached only after the request has completed without throwing.
            store.dispatch(FeedbackAction.ShowSnackbar(R.string.form_request_sent))
            dismiss()
            return
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            store.dispatch(FeedbackAction.ShowSnackbar(R.string.form_request_failed))
        }
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back presses and outside taps no longer close the dialog, so closing goes through the
        // cancel button, which also cancels the job.
        isCancelable = false
        view.findViewById<MaterialButton>(R.id.cancel_button).setOnClickListener { cancelAndDismiss(it) }

        // launchWhenStarted holds the request until the view lifecycle is started; the scope is
        // cancelled when the view is destroyed.
        loadJob = viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Fails fast when the dialog was created without createArguments.
            requestForm(formId = checkNotNull(arguments?.formId))
        }
    }
    companion object Factory {
        fun createArguments(formId: String) = Bundle().apply {
            this.formId = formId
        }
    }
}
