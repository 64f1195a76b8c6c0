/*
 * Redeems a form priced through Simon & Schuster and shows the outcome in a dialog. On start it
 * dispatches a redeem request, then fetches the form, and renderState shows one of four panels:
 * loading, success, expired credentials or failure. If redemption fails with HTTP 412 and one of
 * two connection error codes, it launches the OAuth flow. It then exchanges the returned code for
 * a sign-in, waits a second and retries. The authPending flag lets redemption launch that flow
 * automatically at most once. All work runs on the view lifecycle scope, and renderState does
 * nothing once the binding has been cleared.
 */
package com.garvira.android.features.bookpurchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.network.ApiException
import com.garvira.android.components.BookPurchaseInfoCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.extensions.setFormId
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.dispatchAndAwait
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.network.models.AuthProvider
import com.garvira.android.ui.base.BaseDialogFragment
import app.core.AppConfig as AppConf
import app.binding.PurchaseInfoExtraBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import oauth.OAuthResponse as AuthResultParser
import oauth.MicrosoftAuthIntents
import analytics.AnalyticsTracker
import com.garvira.android.R
import java.util.concurrent.CancellationException

class RedeemSimonSchusterDialogFragment : BaseDialogFragment() {

    companion object {
        /**
         * Writes the two arguments that formId and price read back; price is stored as JSON under
         * "price", and both getters throw if their argument is missing.
         */
        fun createArguments(formId: String, price: Price.Store.SimonSchuster): Bundle {
            return Bundle().apply {
                setFormId(formId)
                putJsonValue("price", price)
            }
        }
    }

    private sealed class AuthVisualState {
        object LoadingState : AuthVisualState()
        object ExpiredCredentialsState : AuthVisualState()
        object FailureState : AuthVisualState()
        data class Success(val form: Form) : AuthVisualState()
    }

    /**
     * Throws IllegalStateException when the arguments carry no form id.
     */
    private val formId: String
        get() = checkNotNull(arguments?.getFormId())

    /**
     * Parsed once, on first access, from the JSON written by createArguments.
     */
    private val price by lazy {
        val json = checkNotNull(arguments?.getString("price"))
        AppConf.createGson().create().fromJson(json, Price.Store.SimonSchuster::class.java)
    }

    private var binding: PurchaseInfoExtraBinding? = null

    /**
     * Registered in a field initializer, before the fragment is created, as the Activity Result
     * API requires. The result is handled on the view lifecycle scope, so the work is cancelled
     * along with the view.
     */
    private val authLauncher = registerForActivityResult(MicrosoftAuthIntents.OAuthResultContract()) { result: AuthResultParser? ->
        viewLifecycleOwner.lifecycleScope.launch {
            onAuthRequestResponse(result)
        }
    }

    /**
     * Stays true until startAuth launches the flow itself. After that, a 412 connection error
     * shows the failure panel instead of relaunching auth, so redemption and auth cannot loop.
     */
    private var authPending = true

    private suspend fun onAuthRequestResponse(oauthResponse: AuthResultParser?) {
        // A null result closes the dialog without retrying.
        if (oauthResponse == null) {
            dismissAllowingStateLoss()
            return
        }

        val code = oauthResponse.code
        if (code == null) {
            eventReporter.logError("missing simonschuster auth code")
            renderState(AuthVisualState.FailureState)
            return
        }

        renderState(AuthVisualState.LoadingState)
        try {
            // Rebuilt from the same config used to launch the flow, because an OAuth code exchange
            // must send the same redirect URI.
            val redirectUri = AppConf.buildSimonSchusterAuthConfig().redirectUri.toString()
            store.dispatchAndAwait(AuthRequests.SignInSimonSchuster(code, redirectUri))
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            renderState(AuthVisualState.FailureState)
            return
        }

        // Waits one second after sign-in, then retries; redeemBook starts its own coroutine and
        // returns at once.
        delay(1000)
        redeemBook()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = PurchaseInfoExtraBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.let { binding ->
            binding.section.bind(SectionMedium.Data(titleResId = R.string.purchase_info_title))

            binding.purchaseInfo.bind(viewLifecycleOwner, BookPurchaseInfoCell.Data(formId, price))

            binding.primaryButton.setOnClickListener {
                dismissAllowingStateLoss()
            }

            binding.giftButton.setOnClickListener {
                redeemBook()
            }

            binding.cancelButton.setOnClickListener {
                val authConfig = AppConf.buildSimonSchusterAuthConfig()
                authLauncher.launch(authConfig)
            }

            binding.extraButton.setOnClickListener {
                viewLifecycleOwner.lifecycleScope.launch {
                    unlinkAccount()
                }
            }
        }

        // The first redemption attempt runs once the view lifecycle reaches STARTED.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            redeemBook()
        }
    }

    /**
     * Dispatches the redeem request and awaits it, then dispatches a fetch and awaits the form; a
     * null form shows the failure panel.
     */
    private fun redeemBook(): Unit {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                renderState(AuthVisualState.LoadingState)

                val redeemAct = FormsRequests.RedeemWithSimonSchuster(formId, price)
                store.dispatch(redeemAct)
                redeemAct.awaitCompletion()

                val fetchAct = FormsRequests.Fetch(formId)
                store.dispatch(fetchAct)
                val form = fetchAct.awaitCompletion()

                if (form != null) {
                    renderState(AuthVisualState.Success(form))
                } else {
                    renderState(AuthVisualState.FailureState)
                }
            } catch (ex: CancellationException) {
                // Cancellation ends quietly and leaves the panels as they are.
                return@launch
            } catch (ex: Exception) {
                if (authPending && ex is ApiException) {
                    // Only HTTP 412 with one of these two API codes leads to auth; every other
                    // error shows the failure panel.
                    if (ex.code() == 412 && listOf("expired-simonschuster-credentials", "no-simonschuster-connection").contains(ex.apiCode)) {
                        startAuth()
                        return@launch
                    }
                }

                renderState(AuthVisualState.FailureState)
            }
        }
    }

    private fun startAuth(): Unit {
        // If the last sign-in was recent, asking again is pointless. For example, a record 30
        // minutes old is later than now minus one hour, so the expired panel shows; a record two
        // hours old goes on to launch auth.
        val authRecord = store.state.auth.records[AuthProvider.SIMONSCHUTER]
        val timestamp = authRecord?.timestamp

        if (timestamp != null && timestamp > EpochTimestamp.now.plusHours(-1.0)) {
            renderState(AuthVisualState.ExpiredCredentialsState)
            return
        }

        // Cleared before launching, so a failed retry after sign-in goes to failure instead of
        // starting auth again.
        authPending = false
        val authConfig = AppConf.buildSimonSchusterAuthConfig()
        authLauncher.launch(authConfig)
    }

    /**
     * Unlinks the account, refreshes the form and closes the dialog. If unlinking fails, the
     * failure panel shows and the dialog stays open.
     */
    private suspend fun unlinkAccount(): Unit {
        renderState(AuthVisualState.LoadingState)
        try {
            store.dispatchAndAwait(AuthRequests.UnlinkSimonSchuster())
        } catch (ex: CancellationException) {
            throw ex
        } catch (ignored: Exception) {
            renderState(AuthVisualState.FailureState)
            return
        }

        try {
            // The refresh is dispatched without being awaited, and its errors are ignored, so the
            // dialog still closes.
            store.dispatch(FormsRequests.Fetch(formId))
        } catch (ex: CancellationException) {
            throw ex
        } catch (ignored: Exception) {
            // Nothing
        }

        dismissAllowingStateLoss()
    }

    private fun renderState(visualState: AuthVisualState) {
        // Returns after onDestroyView has cleared the binding, so late coroutine results do not
        // touch views.
        val b = binding ?: return

        // Each of the four panels is tied to one state, so every call leaves exactly one of them
        // visible.
        b.pleaseWaitContainer.isVisible = (visualState is AuthVisualState.LoadingState)

        if (visualState is AuthVisualState.Success) {
            b.buyButton.apply {
                if (visualState.form.formType == FormType.AUDIO) {
                    setText(R.string.read_audio_book)
                    setOnClickListener {
                        AudioBookActivity.openPlayer(
                            context = it.context,
                            form = visualState.form,
                            source = AudioBookActivity.Source.BOOK_PAGE,
                        )
                        dismissAllowingStateLoss()
                    }
                } else {
                    setText(R.string.read)
                    setOnClickListener {
                        ReaderActivity.open(it.context, visualState.form.id)
                        dismissAllowingStateLoss()
                    }
                }
            }
            b.successContainer.isVisible = true
        } else {
            // Removes the listener so that, outside the success state, the button can no longer
            // open an earlier form.
            b.buyButton.setOnClickListener(null)
            b.successContainer.isVisible = false
        }

        b.expiredCredentialsContainer.isVisible = (visualState is AuthVisualState.ExpiredCredentialsState)

        b.failureContainer.isVisible = (visualState is AuthVisualState.FailureState)
    }
}
