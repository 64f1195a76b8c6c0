/*
 * Exercises the purchase and redemption flows through the real activities and fragments under
 * Robolectric, with the in-process backend state behind them. Small helpers walk the view tree and
 * nested fragment managers to find visible text, clickable ancestors and fragments that have
 * views. getIt, completeOAuth, pickGoogleAccount and checkOutByCard script multi-step flows that
 * several tests reuse. Each test seeds backend.state first (credits, cards, offers, purchases),
 * then signs in, launches, drives the UI, and asserts on both the views and the backend. Started
 * activities are read from Robolectric's queue of started intents, so a test expecting one must
 * consume that queue in order.
 */
package com.garvira.android.purchase

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.garvira.android.R
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.openPaymentSettings
import com.garvira.android.extensions.openUserPurchaseList
import com.garvira.android.features.bookpurchase.RedeemPublisherCreditsDialogFragment
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.models.PurchaseFailureReason
import com.garvira.android.models.ReaderPosition
import com.garvira.android.features.book.BookMenuBottomSheetFragment
import app.reader.asset.FormDetailFragment
import com.garvira.android.models.Price
import com.garvira.android.features.bookpurchase.BookPurchaseActivity
import com.garvira.android.features.bookpurchase.BookPurchaseSuccessFragment
import com.garvira.android.features.login.oauth.OAuthRequestActivity
import com.garvira.android.features.bookpurchase.RedeemMediumEmployeeDialogFragment
import com.garvira.android.features.bookpurchase.RedeemSimonSchusterDialogFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import java.time.Duration
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException
import retrofit2.Response
import stubs.server.StoredPurchase
import stubs.server.StoredUser
import stubs.server.addCard
import stubs.server.authorize
import stubs.server.googleAccount
import stubs.server.offer
import stubs.server.purchaseStore

class PurchaseTest : AppTest() {

    /** Signs in through the app's own request, once [setUp] has set the account on the backend. */

    private fun texts(activity: Activity) = visibleTexts(activity.window.decorView)

    /**
     * Flattens the tree depth first, parent before children. A view that is not a ViewGroup
     * contributes only itself, so the list always contains at least the given view.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun clickText(root: View, text: String) {
        // first throws NoSuchElementException when no shown TextView has exactly this text after
        // trimming, so a missing label fails the test here. isShown also excludes views inside
        // hidden ancestors.
        var target = views(root).first { it.isShown && it is TextView && it.text.toString().trim() == text }
        // A label is often a plain TextView inside a clickable row or button. Climbing to the
        // first ancestor with a click listener clicks what a user would tap. If no ancestor has
        // one, the climb stops at the topmost View.
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        target.performClick()
    }

    /**
     * Recurses into each fragment's child manager, so dialogs and sheets hosted inside other
     * fragments are found too. Each parent comes before its children.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /**
     * Only fragments with a created view count, so one that is added but has no view yet is
     * skipped, and callers can call requireView on the result.
     */
    private inline fun <reified T : Fragment> find(activity: FragmentActivity): T? =
        fragments(activity.supportFragmentManager).filterIsInstance<T>().firstOrNull { it.view != null }

    @Test
    fun `without credits the book shows its price in credits and refuses the redeem`() {
        signInAs()
        val activity = launchApp()
        activity.openBook("form-salt-islands")
        waitUntil { texts(activity).contains("Get it for 3 credits") }
        val button = views(activity.window.decorView).first { it.id == R.id.buyButtonNormal && it.isShown }
        assertEquals("Get it for 3 credits", (button as TextView).text.toString())
        // With no credits the button still shows the credit price but is disabled.
        assertFalse(button.isEnabled)
    }

    @Test
    fun `with credits set by the test the book is redeemed, the credits deducted, and it opens in the reader`() {
        // The block receives the new account; granting it 5 credits of the "lanternhouse"
        // publisher is what makes the page show "5 credits left".
        val user = signInAs { backend.state.grantPublisherCredits(it.id, "lanternhouse", 5) }
        val activity = launchApp()
        activity.openBook("form-salt-islands")
        waitUntil { texts(activity).contains("5 credits left") }
        clickText(activity.window.decorView, "Get it for 3 credits")
        waitUntil { find<RedeemPublisherCreditsDialogFragment>(activity) != null }
        val dialog = find<RedeemPublisherCreditsDialogFragment>(activity)!!
        dialog.requireView().findViewById<View>(R.id.buttonAction).performClick()
        waitUntil { dialog.requireView().findViewById<View>(R.id.buttonReadBook).isShown }
        assertTrue(backend.state.hasAccess(user.id, "form-salt-islands"))
        // Worked numbers: 5 credits granted minus the 3-credit price leaves 2, read on the stored
        // user returned by signInAs.
        assertEquals(2, user.publisherCredits["lanternhouse"])
        dialog.requireView().findViewById<View>(R.id.buttonReadBook).performClick()
        // nextStartedActivity pops the oldest queued intent, which must be the reader started by
        // the read button.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun `removing the payment card clears it on the backend and offers to add one`() {
        val user = signInAs { backend.state.addCard(it.id) }
        val activity = launchApp()
        activity.openPaymentSettings()
        waitUntil { activity.findViewById<View>(R.id.removeCardButton)?.isShown == true }
        activity.findViewById<View>(R.id.removeCardButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.findViewById<View>(R.id.addCardButton)?.isShown == true }
        // The cards map is keyed by user id, so removing the card deletes this user's entry.
        assertFalse(user.id in backend.state.purchaseStore.cards)
    }

    @Test
    fun `the purchases list shows a purchase and opens its invoice as a PDF`() {
        val user = signInAs()
        // The purchase is seeded directly rather than bought, so only the list and invoice screens
        // are exercised.
        backend.state.purchaseStore.purchases += StoredPurchase("purchase-1", user.id, "form-quiet-valley", listOf(user.id), mapOf("amount" to 499, "currency" to "EUR"))
        val activity = launchApp()
        activity.openUserPurchaseList(user.id)
        waitUntil { activity.findViewById<View>(R.id.detailsToggleButton)?.isShown == true }
        activity.findViewById<View>(R.id.detailsToggleButton).performClick()
        waitUntil { activity.findViewById<View>(R.id.downloadInvoiceButton)?.isShown == true }
        // Drains every intent already queued by launching and navigating, so the next one read is
        // the one the invoice button starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        activity.findViewById<View>(R.id.downloadInvoiceButton).performClick()
        var started: android.content.Intent? = null
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it } != null }
        // The invoice may be started through a chooser that wraps the real intent in EXTRA_INTENT;
        // otherwise the started intent itself is the viewer. Either way its MIME type must be PDF.
        val viewer = started!!.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT) ?: started!!
        assertEquals("application/pdf", viewer.type)
    }

    /** Opens the book page and picks its offer "Get it" (a Simon & Schuster or Medium price the test offers). */
    private inline fun <reified T : Fragment> getIt(method: String): Pair<FragmentActivity, T> {
        // The offer's method and key both take the method string, and the book page then shows a
        // plain "Get it" button instead of a credit price.
        backend.state.offer("form-quiet-valley", mapOf("method" to method, "key" to method))
        val activity = launchApp()
        activity.openBook("form-quiet-valley")
        waitUntil { texts(activity).contains("Get it") }
        clickText(activity.window.decorView, "Get it")
        // T selects the dialog fragment expected for this method, and both find calls rely on it
        // already having a view.
        waitUntil { find<T>(activity) != null }
        return activity to find<T>(activity)!!
    }

    /** The sign-in page that [activity] started: the provider's stand-in signs [email] in, the result goes back. */
    private fun completeOAuth(activity: Activity, provider: String, email: String) {
        // Pops started-for-result intents until it reaches the OAuth page, discarding any earlier
        // ones. If the queue runs out first, generateSequence ends and first throws.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.component?.className == OAuthRequestActivity::class.java.name }
        // The page is built from the request's own intent, so it carries the request and redirect
        // URIs that the backend's authorize call reads.
        val page = Robolectric.buildActivity(OAuthRequestActivity::class.java, request.intent).setup().get()
        val webView = page.findViewById<FrameLayout>(R.id.webViewContainer).getChildAt(0) as WebView
        // authorize answers for the given email and name, and its result is what the page's web
        // view is then told it is loading.
        val redirect = backend.state.authorize(provider, request.intent.getParcelableExtra<Uri>("request_uri").toString(),
            request.intent.getParcelableExtra<Uri>("redirect_uri").toString(), email, "Sam")
        // Handing the redirect to the page's WebViewClient is how the page sees the provider's
        // answer and sets its result, with no network load.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect)
        // Delivers the page's result code and intent back to the requesting activity, as
        // onActivityResult would, which reaches the open dialog.
        shadowOf(activity).receiveResult(request.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }

    /** The Google account picker answers with [email]'s account. */
    private fun pickGoogleAccount(activity: Activity, email: String) {
        // Builds a signed-in Google account for the email, paired with what
        // backend.state.googleAccount returns for it.
        val account = GoogleSignInAccount.zaa(backend.state.googleAccount(email, "Max"), null, email, "Max", "Max", null, null, 4_000_000_000L, "max", emptySet())
        // Answers the oldest pending start-for-result, which must be the account picker. It
        // returns RESULT_OK with the account under the "googleSignInAccount" extra.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
    }

    private fun waitPastDelay(condition: () -> Boolean) = waitUntil {
        // Advances the paused main looper's clock 200 ms on every poll. This lets tasks posted
        // with a delay run, which plain idling does not reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); condition()
    }

    @Test
    fun `a Simon & Schuster book is redeemed once the provider's sign-in comes back to the dialog`() {
        val user = signInAs()
        val (activity, dialog) = getIt<RedeemSimonSchusterDialogFragment>("simonschuster")
        // Lets the dialog start the provider's sign-in page before completeOAuth searches the
        // queue for it.
        waitForIdle()
        completeOAuth(activity, "simonschuster", "sam@example.org")
        waitPastDelay { dialog.requireView().findViewById<View>(R.id.buy_button).isShown }
        assertTrue(backend.state.hasAccess(user.id, "form-quiet-valley"))
    }

    @Test
    fun `a Medium employee signs in with Google from the dialog and gets the book`() {
        val user = signInAs()
        val (activity, dialog) = getIt<RedeemMediumEmployeeDialogFragment>("medium-employee")
        waitUntil { dialog.requireView().findViewById<View>(R.id.cancel_button).isShown }
        // In this dialog the button with id cancel_button starts the Google sign-in, which
        // pickGoogleAccount then answers.
        dialog.requireView().findViewById<View>(R.id.cancel_button).performClick()
        pickGoogleAccount(activity, "max@medium.com")
        waitPastDelay { dialog.requireView().findViewById<View>(R.id.buy_button).isShown }
        assertTrue(backend.state.hasAccess(user.id, "form-quiet-valley"))
    }

    @Test
    fun `a Google account outside Medium is refused and offered the sign-in again`() {
        val user = signInAs()
        val (activity, dialog) = getIt<RedeemMediumEmployeeDialogFragment>("medium-employee")
        waitUntil { dialog.requireView().findViewById<View>(R.id.cancel_button).isShown }
        dialog.requireView().findViewById<View>(R.id.cancel_button).performClick()
        pickGoogleAccount(activity, "max@example.org")
        // The backend records the "google" connection even for an address that does not qualify.
        // The dialog goes back to offering the sign-in, and no access is granted.
        waitPastDelay { "google" in backend.state.users.getValue(user.id).connections && dialog.requireView().findViewById<View>(R.id.cancel_button).isShown }
        assertFalse(backend.state.hasAccess(user.id, "form-quiet-valley"))
    }

    @Test
    fun `after the sample the reader's paywall offers the redeem with the reader's credits`() {
        signInAs { backend.state.grantPublisherCredits(it.id, "lanternhouse", 5) }
        launchApp()
        // Opens directly at chapter2, past the sample, so the reader shows its paywall page
        // instead of text.
        ReaderActivity.open(RuntimeEnvironment.getApplication(), "form-salt-islands", ReaderPosition.Asset("chapter2.xhtml", ReaderPosition.Source.Navigation))
        // Builds the reader from the intent that ReaderActivity.open queued on the application.
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        // With 5 credits held, the paywall offers the 3-credit redemption.
        waitUntil { find<FormDetailFragment>(reader)?.let { "Read with 3 credits" in visibleTexts(it.requireView()) } == true }
        find<FormDetailFragment>(reader)!!.requireView().findViewById<View>(R.id.buyActionButton).performClick()
        waitUntil { find<RedeemPublisherCreditsDialogFragment>(reader) != null }
    }

    @Test
    fun `an admin commandeers a book from the book menu's admin actions`() {
        val user = signInAs { it.admin = true }
        val activity = launchApp()
        activity.openBook("form-salt-islands")
        waitUntil { texts(activity).contains("Get it for 3 credits") }
        // Picks the first shown toolbar that has an action_more item and fires that item as a menu
        // press would.
        views(activity.window.decorView).filterIsInstance<Toolbar>().first { it.isShown && it.menu.findItem(R.id.action_more) != null }
            .menu.performIdentifierAction(R.id.action_more, 0)
        waitUntil { find<BookMenuBottomSheetFragment>(activity)?.let { "Admin" in visibleTexts(it.requireView()) } == true }
        clickText(find<BookMenuBottomSheetFragment>(activity)!!.requireView(), "Admin")
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick needs a row view, so the adapter builds one for position 0. The test
        // expects that first admin choice to grant the book.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        waitUntil { backend.state.hasAccess(user.id, "form-salt-islands") }
    }

    /** Starts the card purchase as the book page does for a Stripe price, agrees to the legal notice and waits for the checkout. */
    private fun checkOutByCard(): FragmentActivity {
        // Starts the purchase from the launched app with a card price of 499 EUR, then builds the
        // purchase activity from the queued intent.
        BookPurchaseActivity.start(launchApp(), "form-quiet-valley", Price.Store.Stripe("stripe-eur", 499, "EUR"))
        val buy = Robolectric.buildActivity(BookPurchaseActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        // btnConfirm is the legal notice's agree button. Pressing it moves on to the checkout.
        waitUntil { buy.findViewById<View>(R.id.btnConfirm)?.isShown == true }
        buy.findViewById<View>(R.id.btnConfirm).performClick()
        return buy
    }

    private fun pay(buy: FragmentActivity) {
        // The test treats an enabled confirm button as the checkout being ready to pay.
        waitUntil { buy.findViewById<View>(R.id.confirmButton)?.isEnabled == true }
        buy.findViewById<View>(R.id.confirmButton).performClick()
    }

    @Test
    fun `a book bought by card goes from the legal notice through the checkout to the success page`() {
        val user = signInAs { backend.state.addCard(it.id) }
        val buy = checkOutByCard().also(::pay)
        waitUntil { find<BookPurchaseSuccessFragment>(buy) != null }
        assertTrue(backend.state.hasAccess(user.id, "form-quiet-valley"))
        // Exactly one purchase for this buyer, so the flow stores no duplicate.
        assertEquals(1, backend.state.purchaseStore.purchases.count { it.buyerId == user.id })
    }

    @Test
    fun `the checkout is refused for a book already owned, and a payment needing the card's confirmation stays unpaid`() {
        // The owner already has access, so the checkout answers with the error dialog before any
        // payment.
        val owner = signInAs("owner") { backend.state.addCard(it.id); backend.state.grantAccess(it.id, "form-quiet-valley") }
        checkOutByCard()
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(views(ShadowDialog.getLatestDialog().window!!.decorView).any { it is TextView && it.text.toString() == "The payment did not go through. Please try again." })
        // Logs out so that a second account can sign in within the same test; waitForIdle lets the
        // logout settle first.
        store.dispatch(com.garvira.android.flux.actions.AuthActions.Logout()); waitForIdle()
        // With requiresAuthentication the card needs confirmation, so paying leaves no purchase
        // and no access for this account.
        val user = signInAs("confirmer") { backend.state.addCard(it.id, requiresAuthentication = true) }
        pay(checkOutByCard())
        waitForIdle()
        assertFalse(backend.state.hasAccess(user.id, "form-quiet-valley"))
        // Neither account ended up with a stored purchase.
        assertTrue(backend.state.purchaseStore.purchases.none { it.buyerId == user.id || it.buyerId == owner.id })
    }

    @Test
    fun `a purchase error page that is not JSON is an unknown failure`() {
        val page = "<html>Bad gateway</html>"
        val error = HttpException(Response.error<Any>(502, page.toResponseBody("text/html".toMediaType())))
        // The 502 body is HTML, not JSON, so fromHttpError returns Unknown carrying the status
        // code and the raw body text.
        assertEquals(PurchaseFailureReason.Unknown(502, page), PurchaseFailureReason.fromHttpError(error))
    }
}
