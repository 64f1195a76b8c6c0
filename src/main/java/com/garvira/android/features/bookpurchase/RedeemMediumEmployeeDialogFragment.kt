/*
 * Redeems a book with the MediumEmployee price and shows one of four panels: loading, success,
 * failure or expired credentials. Once the view exists, it binds the header and purchase info and
 * starts redemption. Redemption dispatches a redeem request, waits for it, then fetches the form,
 * and renders success with that form or failure when it is null. A 412 error with one of three
 * apiField values shows the expired-credentials panel. The cancel button signs out of Google and
 * starts sign-in again; the result runs silent Google authentication, then retries redemption
 * after one second.
 */
package com.garvira.android.features.bookpurchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.api.ApiException as GoogleApiException
import com.garvira.android.components.BookPurchaseInfoCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.ui.base.BaseDialogFragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import app.core.AppConfig
import app.core.GoogleSignInProxy
import app.binding.PurchaseInfoBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.network.ApiException
import com.garvira.android.R
import com.google.android.gms.tasks.Task

class RedeemMediumEmployeeDialogFragment : BaseDialogFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView, so render and onViewCreated go through
     * it with a null check.
     */
    private var binding: PurchaseInfoBinding? = null
    /**
     * In render, each state makes exactly one of the four containers visible; Success also carries
     * the fetched form that the open button uses.
     */
    private sealed class VisualState {
        object ExpiredCredentials : VisualState()
        object Failure : VisualState()
        object Loading : VisualState()
        data class Success(val form: Form) : VisualState()
    }

    /**
     * Throws when the "price" argument is missing, so the fragment must be created with
     * createArguments.
     */
    private val price: Price.Store.MediumEmployee by lazy {
        // Parsed once on first access; the string is read as JSON into a MediumEmployee with Gson.
        AppConfig
            .createGson().create()
            .fromJson(checkNotNull(arguments?.getString("price")), Price.Store.MediumEmployee::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return PurchaseInfoBinding.inflate(inflater, container, false)
            .also { binding = it }.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.run {
            section.bind(SectionMedium.Data(titleResId = R.string.redeem_medium_employee_title))
            purchaseInfo.bind(
                viewLifecycleOwner,
                BookPurchaseInfoCell.Data(formIdArgument, price)
            )
            // The primary button only closes the dialog, while the gift button retries redemption
            // by hand.
            primaryButton.setOnClickListener { dismissAllowingStateLoss() }
            giftButton.setOnClickListener { redeemBook() }
            cancelButton.setOnClickListener { signOutAndLaunchSignIn() }
        }
        // Waits until the view lifecycle is STARTED before the first redemption; redeemBook starts
        // its own coroutine in the same scope.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted { redeemBook() }
    }

    private val formIdArgument: String
        get() = checkNotNull(arguments?.getFormId())

    private fun redeemBook() {
        // Runs in the view lifecycle scope, so destroying the view cancels it, and the
        // cancellation is swallowed below without rendering.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                render(VisualState.Loading)
                val redeemRequest = FormsRequests.RedeemWithMediumEmployee(
                    formIdArgument,
                    price,
                )
                store.dispatch(redeemRequest)
                redeemRequest.awaitCompletion()
                // The fetch is dispatched only after the redeem request completes without
                // throwing.
                val fetchRequest = FormsRequests.Fetch(formIdArgument)
                store.dispatch(fetchRequest)
                fetchRequest.awaitCompletion()
                    ?.let { render(VisualState.Success(it)) }
                    ?: render(VisualState.Failure)
            } catch (e: CancellationException) {
                // noop
            } catch (e: Exception) {
                render(
                    when {
                        // For example, code 412 with apiField "no-connection" shows the
                        // expired-credentials panel, while 412 with any other field, or a 500,
                        // shows Failure.
                        e is ApiException && e.code() == 412 && e.apiField in listOf(
                            "expired-credentials",
                            "no-connection",
                            "not-medium-account"
                        ) -> VisualState.ExpiredCredentials
                        else -> VisualState.Failure
                    }
                )
            }
        }
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is
     * constructed, before it reaches the created state.
     */
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleGoogleSignInResult(googleSignInProxy.parseSignInResult(it.data))
        }

    private fun signOutAndLaunchSignIn() {
        // With no attached activity the button does nothing.
        val activity = activity ?: return
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(
                getString(R.string.google_server_client_id),
                false
            )
            .requestEmail()
        GoogleSignIn.getClient(activity, options.build())
            .also {
                // Sign-out is not awaited: the sign-in intent is launched at once, and a sign-out
                // failure is only logged.
                it.signOut()
                    .addOnCompleteListener { task ->
                        task.exception?.let { e ->
                            eventReporter.logError("google signout failure", e)
                        }
                    }
                launcher.launch(it.signInIntent)
            }
    }

    private fun render(state: VisualState) {
        // Calls made after onDestroyView change nothing.
        val binding = binding ?: return
        with(binding) {
            pleaseWaitContainer.isVisible = state is VisualState.Loading
            if (state is VisualState.Success) {
                buyButton.apply {
                    // Replaced on every Success render so that it uses that render's form; all
                    // other states clear it.
                    setOnClickListener {
                        if (state.form.formType == FormType.AUDIO) {
                            AudioBookActivity.openPlayer(
                                context = context,
                                form = state.form,
                                source = AudioBookActivity.Source.BOOK_PAGE
                            )
                        } else {
                            ReaderActivity.open(
                                context = context,
                                bookId = state.form.id,
                            )
                        }

                        // The dialog closes after the player or reader is opened.
                        dismissAllowingStateLoss()
                    }
                    if (state.form.formType == FormType.AUDIO) {
                        setText(R.string.listen)
                    } else {
                        setText(R.string.read)
                    }
                }
            } else {
                buyButton.setOnClickListener(null)
            }
            successContainer.isVisible = state is VisualState.Success
            expiredCredentialsContainer.isVisible = state is VisualState.ExpiredCredentials
            failureContainer.isVisible = state is VisualState.Failure
        }
    }

    private fun handleGoogleSignInResult(result: Task<GoogleSignInProxy.SignInResult>) {
        // The result can arrive after the view is gone; returning here also avoids reading
        // viewLifecycleOwner, which throws when there is no view.
        if (view == null) return
        result.exception?.let {
            // Google status codes for a cancelled sign-in
            if ((it as? GoogleApiException)?.statusCode in listOf(16, 12501)) {
                // Leaves the current panel unchanged and logs nothing.
                return // noop
            }
            eventReporter.logError("google auth failure", it)
            return render(VisualState.Failure)
        }
        val token = try {
            // getResult rethrows a GoogleApiException, and a null account or accountId is turned
            // into an exception; all three cases log and show Failure.
            val account = result.getResult(GoogleApiException::class.java)
                ?: throw IllegalStateException("account is null")
            account.accountId ?: throw IllegalStateException("idToken is null")
        } catch (e: Exception) {
            eventReporter.logError("google auth failure", e)
            return render(VisualState.Failure)
        }
        render(VisualState.Loading)
        // Dispatched before the coroutine starts; the coroutine only waits for completion.
        val request = AuthRequests.AuthenticateGoogleSilent(token)
        store.dispatch(request)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                request.awaitCompletion()
                delay(1000)
                // redeemBook launches its own coroutine and handles its own errors, so the catch
                // below covers only authentication and the delay.
                redeemBook()
            } catch (e: Exception) {
                eventReporter.logError("google auth failure", e)
                render(VisualState.Failure)
            }
        }
    }

    companion object {
        /**
         * Builds the Bundle that formIdArgument and price read from; leaving out either value
         * makes that property throw on access.
         */
        fun createArguments(formId: String, price: Price.Store.MediumEmployee) = Bundle().apply {
            setFormId(formId)
            putJsonValue("price", price)
        }
    }
}
