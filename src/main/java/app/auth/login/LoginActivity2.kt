/*
 * Hosts the login and sign-up screens, swapping one fragment in a container to match the login
 * status of each new app state. It also starts the Apple, Google and Microsoft sign-in flows,
 * whose results come back through onActivityResult and are dispatched to the store. The Google and
 * Microsoft modes are stored in fields before the provider screen opens, written to the instance
 * state as JSON and restored in onCreate, so a result that arrives after the activity is recreated
 * can still be sent with its mode. Back-stack changes refresh the home button, scroll to the top
 * and re-read the shown fragment. In class-scoped builds without a session, back and home at the
 * root send the task to the background instead of finishing.
 */
package app.auth.login

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import com.google.android.gms.common.api.ApiException as GoogleApiException
import oauth.MicrosoftAuthIntents as AppleAuthIntents
import oauth.OAuthResponse as AuthResultParser
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.features.login.fragments.BaseLoginFragment
import com.garvira.android.features.login.fragments.ConfirmInviteFragment
import com.garvira.android.features.login.fragments.EduLoginSelectorFragment
import com.garvira.android.features.login.fragments.EducationSignUpFragment
import com.garvira.android.features.login.fragments.ForgotPasswordFragment
import com.garvira.android.features.login.fragments.InviteCodeFragment
import com.garvira.android.features.login.fragments.InviteLoginSelectorFragment
import com.garvira.android.features.login.fragments.LoginFragment
import com.garvira.android.features.login.fragments.LoginFragment2
import com.garvira.android.features.login.fragments.PublicSignUpFragment
import com.garvira.android.features.login.fragments.SignUpFragment
import com.garvira.android.flux.requests.AuthRequests.AuthenticateApple
import com.garvira.android.flux.requests.AuthRequests.AuthenticateGoogle
import com.garvira.android.flux.requests.AuthRequests.AuthenticateMicrosoft
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.network.models.AuthProvider
import com.garvira.android.ui.base.StoreConnectedActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.gson.reflect.TypeToken
import app.core.AppConfig as AppConf
import app.core.GoogleSignInProxy
import app.core.PrivacyLevel
import app.core.RequestCode
import com.garvira.android.R
import com.google.android.gms.tasks.Task

/** Root [Activity] to hold fragments driven by [AppState]. */
abstract class LoginActivity2 : StoreConnectedActivity() {

  /**
   * Kept in a field so a single listener instance is registered in onCreate.
   */
  private val backStackListener = FragmentManager.OnBackStackChangedListener { onBackStackChanged() }
  /**
   * The fragment last shown. showFragmentForState reuses it when its class matches the new status,
   * so a status change that maps to the same screen does not replace it.
   */
  private var currentFragment: BaseLoginFragment? = null

  open fun clearForm() {
    TODO()
  }

  open fun setLoading(loading: Boolean) {
    TODO()
  }

  open fun hideError() {
    TODO()
  }

  open fun showError() {
    TODO()
  }

  open fun showLoading() {
    TODO()
  }

  open fun showSignInForm() {
    TODO()
  }

  open fun showSignUpForm() {
    TODO()
  }

  /**
   * The status bar is only recoloured from API 23 on.
   */
  override fun applyStatusBarStyle() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      window.statusBarColor = ContextCompat.getColor(this, R.color.g_gold)
      // use dark status bar icons if the system is not in dark mode
      val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
      // Only an explicit night mode keeps light icons, so an undefined night mode also gets dark
      // icons.
      if (uiMode != Configuration.UI_MODE_NIGHT_YES) {
        window.decorView.run {
          systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
      }
    }
  }

  /**
   * Set just before a provider screen opens and read when its result returns. Null means no mode
   * is known, and the result is then dropped.
   */
  private var googleAuthMode: AuthenticateGoogle.Mode? = null
  private var microsoftAuthMode: AuthenticateMicrosoft.Mode? = null

  /**
   * Only the three provider request codes are handled here. Every code, handled or not, still
   * reaches super afterwards.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when {
      requestCode == RequestCode.APPLE_AUTH.toRequestCode() -> handleAppleAuthResult(resultCode, data)
      requestCode == RequestCode.GOOGLE_SIGN_IN.toRequestCode() -> handleGoogleAuthResult(googleSignInProxy.parseSignInResult(data))
      requestCode == RequestCode.MICROSOFT_AUTH.toRequestCode() -> handleMicrosoftAuthResult(resultCode, data)
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onBackPressed() {
    if (!moveToBackIfNeeded()) {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.a_login)

    // Read back with the app's Gson and a TypeToken for the nullable mode type. The keys must
    // match those written in onSaveInstanceState. A missing bundle or key leaves the field null.
    googleAuthMode = savedInstanceState
      ?.getString("google_auth_mode")
      ?.run { AppConf.createGson().create().fromJson<AuthenticateGoogle.Mode?>(this, object : TypeToken<AuthenticateGoogle.Mode?>() {}.type) }

    microsoftAuthMode = savedInstanceState
      ?.getString("microsoft_auth_mode")
      ?.run { AppConf.createGson().create().fromJson<AuthenticateMicrosoft.Mode?>(this, object : TypeToken<AuthenticateMicrosoft.Mode?>() {}.type) }

    setSupportActionBar(findViewById(R.id.a_login_tf))
    supportActionBar?.setDisplayHomeAsUpEnabled(false)
    supportFragmentManager.addOnBackStackChangedListener(backStackListener)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      // Home is only intercepted for class-scoped builds with no token. At the root the task is
      // backgrounded, otherwise one back-stack entry is popped at once. Every other case falls
      // through to super.
      if (AppConf.educationProduct.isClassScoped && getState()?.auth?.token == null) {
        if (!moveToBackIfNeeded()) {
          supportFragmentManager.popBackStackImmediate()
        }
        return true
      }
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Stored as JSON under the same keys onCreate reads, so a pending mode survives recreation
    // while the provider screen is open.
    outState.putJsonValue("google_auth_mode", googleAuthMode)
    outState.putJsonValue("microsoft_auth_mode", microsoftAuthMode)
  }

  private fun handleAppleAuthResult(resultCode: Int, data: Intent?) {
    // A cancelled or empty result is ignored without logging.
    if (resultCode != Activity.RESULT_OK || data == null) return
    val authCode = AuthResultParser.parse(data).code
    if (authCode.isNullOrEmpty()) {
      eventReporter.logError("missing apple auth code")
      return
    }
    // The client id and redirect URI come from the same config that builds the sign-in intent in
    // startAppleSignIn, and are sent to the store with the code.
    val uuid = AppConf.buildAppleAuthConfig().clientId
    val redirectUri = AppConf.buildAppleAuthConfig().redirectUri.toString()
    store.dispatch(AuthenticateApple(uuid, authCode, redirectUri))
  }

  private fun handleGoogleAuthResult(task: Task<GoogleSignInProxy.SignInResult>) {
    try {
      // A GoogleApiException with either cancel status returns quietly. Any other failure,
      // including one with no status code, is rethrown into the catch below, which logs it and
      // shows the failure dialog.
      task.exception?.let { t ->
        val statusCode = (t as? GoogleApiException)?.statusCode
        when (statusCode) {
          // the sign-in was cancelled
          16, 12501 -> return
          else -> throw t
        }
      }
      // A null account or a null id becomes an IllegalArgumentException, so the user sees the same
      // dialog as for an API failure.
      val account = task.getResult(GoogleApiException::class.java) ?: throw IllegalArgumentException("account is null")
      val idToken = account.accountId ?: throw IllegalArgumentException("idToken is null")

      // Without a stored mode the result is dropped, with no dispatch and no dialog.
      val mode = googleAuthMode ?: return

      store.dispatch(AuthenticateGoogle(idToken, mode))
    } catch (t: Throwable) {
      eventReporter.logError("google auth failure", t)
      AlertDialog.Builder(this)
        .setMessage(R.string.google_auth_failure)
        .setPositiveButton(android.R.string.ok, null)
        .show()
    }
  }

  private fun handleMicrosoftAuthResult(resultCode: Int, data: Intent?) {
    // The mode is cleared before the helper runs, so a second result for the same launch is
    // ignored.
    val mode = microsoftAuthMode ?: return
    microsoftAuthMode = null
    MicrosoftAuthHelper.onMicrosoftSignInResult(this, resultCode, data, mode)
  }

  /**
   * Returns true only when the back stack is empty, the build is class-scoped and the state has no
   * auth id. Callers then skip their default back or pop. This check uses the auth id, while the
   * home handlers use the token.
   */
  private fun moveToBackIfNeeded() = if (supportFragmentManager.backStackEntryCount == 0 && AppConf.educationProduct.isClassScoped && getState()?.auth?.id == null) {
    moveTaskToBack(true)
    true
  } else false

  /**
   * Runs after every back-stack change, including pops the user makes. Re-reading the fragment
   * keeps showFragmentForState comparing against the screen actually shown.
   */
  private fun onBackStackChanged() {
    // update the ui
    getState()?.let { updateHomeButton(it) }
    // reset the scroll view to the top
    findViewById<NestedScrollView>(R.id.a_login_sc).run { scrollTo(0, 0) }
    // save the current fragment
    currentFragment = supportFragmentManager.findFragmentById(R.id.a_login_fl) as? BaseLoginFragment
  }

  /**
   * The fragment is swapped first, then the home button is updated for the same state.
   */
  override fun newState(state: AppState) {
    super.newState(state)
    showFragmentForState(state)
    updateHomeButton(state)
  }

  fun startAppleSignIn() {
    eventReporter.logEvent(eventName = "Click Sign-In", metadata = mapOf("provider" to AuthProvider.APPLE.analyticsName))
    startActivityForResult(AppleAuthIntents.createIntent(this, AppConf.buildAppleAuthConfig()), RequestCode.APPLE_AUTH.toRequestCode())
  }

  /**
   * Logs a click event named after the mode, then opens Google sign-in.
   */
  fun startGoogleSignIn(mode: AuthenticateGoogle.Mode) {
    eventReporter.logEvent(
      eventName = when (mode) {
        is AuthenticateGoogle.Mode.SignIn -> "Click Sign-In"
        is AuthenticateGoogle.Mode.SignUp -> "Click Sign-Up"
      },
      metadata = mapOf("provider" to AuthProvider.GOOGLE.analyticsName)
    )
    // A server auth code is requested, and forcing a code for a refresh token happens only on
    // sign-up.
    val gsoBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestServerAuthCode(getString(R.string.google_client_id), mode is AuthenticateGoogle.Mode.SignUp)
    val gso = gsoBuilder.requestEmail()

    // Stored before launch, so the result handler and onSaveInstanceState both see it.
    googleAuthMode = mode
    val client = GoogleSignIn.getClient(this, gso.build())
    // Signing out first drops the cached account. Sign-out failures are only logged, and sign-in
    // is launched without waiting for sign-out to finish.
    client.signOut()
      .addOnCompleteListener { task ->
        task.exception?.let { eventReporter.logError("google signout failure", it) }
      }

    // Set before startActivityForResult, so the flag is in place before this activity pauses for
    // the Google screen.
    currentFragment?.setSkipNextResume(true)
    startActivityForResult(client.signInIntent, RequestCode.GOOGLE_SIGN_IN.toRequestCode())
  }

  fun startMicrosoftSignIn(mode: AuthenticateMicrosoft.Mode) {
    eventReporter.logEvent(
      eventName = when (mode) {
        is AuthenticateMicrosoft.Mode.SignIn -> "Click Sign-In"
        is AuthenticateMicrosoft.Mode.SignUp -> "Click Sign-Up"
      },
      metadata = mapOf("provider" to AuthProvider.MICROSOFT.analyticsName)
    )
    // Stored before the helper starts, because handleMicrosoftAuthResult drops results when this
    // is null.
    microsoftAuthMode = mode
    MicrosoftAuthHelper.startMicrosoftSignIn(this)
  }

  /**
   * Each status maps to a fragment class, and the current instance is reused when its class
   * matches. For example, EMAIL_SIGN_IN_INPUT followed by EMAIL_SIGN_IN_PENDING both give
   * LoginFragment, so the same instance returns and no transaction runs. IDLE gives null and
   * leaves the screen as it is.
   */
  private fun showFragmentForState(state: AppState) {
    val fragment = when (state.auth.loginStatus) {
      LoginStatus.IDLE -> null
      LoginStatus.SIGN_IN_SELECTOR, LoginStatus.FACEBOOK_SIGN_IN_PENDING, LoginStatus.TWITTER_SIGN_IN_PENDING -> currentFragment as? LoginFragment2 ?: LoginFragment2()
      // The pending Google sign-in screen depends on the product's privacy level, as does the
      // pending Google sign-up screen below.
      LoginStatus.GOOGLE_SIGN_IN_PENDING -> when (AppConf.educationProduct) {
        PrivacyLevel.PUBLIC -> currentFragment as? LoginFragment2 ?: LoginFragment2()
        PrivacyLevel.EDUCATION -> currentFragment as? LoginFragment ?: LoginFragment()
      }
      LoginStatus.SIGN_UP_SELECTOR, LoginStatus.FACEBOOK_SIGN_UP_PENDING -> currentFragment as? PublicSignUpFragment ?: PublicSignUpFragment()
      LoginStatus.GOOGLE_SIGN_UP_PENDING -> when (AppConf.educationProduct) {
        PrivacyLevel.PUBLIC -> currentFragment as? PublicSignUpFragment ?: PublicSignUpFragment()
        PrivacyLevel.EDUCATION -> currentFragment as? EducationSignUpFragment ?: EducationSignUpFragment()
      }
      LoginStatus.EMAIL_SIGN_IN_INPUT, LoginStatus.EMAIL_SIGN_IN_PENDING -> currentFragment as? LoginFragment ?: LoginFragment()
      LoginStatus.EMAIL_SIGN_UP_INPUT, LoginStatus.EMAIL_SIGN_UP_PENDING -> currentFragment as? SignUpFragment ?: SignUpFragment()
      LoginStatus.FORGOT_PASSWORD_INPUT, LoginStatus.RESET_PASSWORD_PENDING -> currentFragment as? ForgotPasswordFragment ?: ForgotPasswordFragment()
      LoginStatus.EDU_LOGIN_SELECTOR -> currentFragment as? EduLoginSelectorFragment ?: EduLoginSelectorFragment()
      LoginStatus.INVITE_INPUT, LoginStatus.INVITE_LOOKUP_PENDING -> currentFragment as? InviteCodeFragment ?: InviteCodeFragment()
      LoginStatus.INVITE_LOGIN_SELECTOR -> currentFragment as? InviteLoginSelectorFragment ?: InviteLoginSelectorFragment()
      LoginStatus.CONFIRM_INVITE -> currentFragment as? ConfirmInviteFragment ?: ConfirmInviteFragment()
      LoginStatus.EDUCATION_SIGN_UP_INPUT, LoginStatus.EDUCATION_SIGN_UP_PENDING -> currentFragment as? EducationSignUpFragment ?: EducationSignUpFragment()
    }
    // Fragment equality is identity, so only a newly created instance triggers a transaction.
    if (fragment != null && fragment != currentFragment) {
      // the edu login selector clears the whole back stack and is never added to it
      val clearTopOfStack = when (fragment) {
        is EduLoginSelectorFragment -> true
        else -> false
      }

      if (clearTopOfStack) {
        // Empties the whole back stack before the selector replaces the container.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
      }

      supportFragmentManager.run {
        beginTransaction().run {
          replace(R.id.a_login_fl, fragment)
          // The first fragment put into an empty container is not added to the back stack, so
          // popping cannot return to a blank container.
          if (!clearTopOfStack && fragments.isNotEmpty()) {
            addToBackStack(null)
          }
          // Allows state loss, since a new state can arrive after the instance state is saved.
          commitAllowingStateLoss()
        }
      }
      // Assigned at once because the commit is asynchronous, so findFragmentById would not return
      // the new fragment yet.
      currentFragment = fragment
    }
  }

  /**
   * When the build is not class-scoped or a token exists, the back arrow is shown. In a
   * class-scoped build without a token, the button is hidden at the root and shows the close icon
   * deeper in the stack.
   */
  private fun updateHomeButton(state: AppState) {
    if (!AppConf.educationProduct.isClassScoped || state.auth.token != null) {
      supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
    } else if (supportFragmentManager.backStackEntryCount < 1) {
      supportActionBar?.setDisplayHomeAsUpEnabled(false)
      return
    } else {
      supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_clear_black_24dp)
    }
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
  }

}
