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
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StoredPurchase
import stubs.server.StoredUser
import stubs.server.addCard
import stubs.server.purchaseStore

class PurchaseTest : AppTest() {

    /** Signs in through the app's own request, once [setUp] has set the account on the backend. */
    private fun signIn(username: String = "reader", setUp: (StoredUser) -> Unit = {}): StoredUser {
        val user = backend.state.register(username, "password1", "$username@example.com").also(setUp)
        store.dispatch(AuthRequests.AuthenticatePassword(username, "password1"))
        waitUntil { store.state.auth.userId == user.id }
        return user
    }

    private fun texts(activity: Activity) = visibleTexts(activity.window.decorView)

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun clickText(root: View, text: String) =
        views(root).first { it.isShown && it is TextView && it.text.toString().trim() == text }.performClick()

    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    private inline fun <reified T : Fragment> find(activity: FragmentActivity): T? =
        fragments(activity.supportFragmentManager).filterIsInstance<T>().firstOrNull { it.view != null }

    @Test
    fun `without credits the book shows its price in credits and refuses the redeem`() {
        signIn()
        val activity = launchApp()
        activity.openBook("form-salt-islands")
        waitUntil { texts(activity).contains("Get it for 3 credits") }
        val button = views(activity.window.decorView).first { it.id == R.id.buyButtonNormal && it.isShown }
        assertEquals("Get it for 3 credits", (button as TextView).text.toString())
        assertFalse(button.isEnabled)
    }

    @Test
    fun `with credits set by the test the book is redeemed, the credits deducted, and it opens in the reader`() {
        val user = signIn { backend.state.grantPublisherCredits(it.id, "lanternhouse", 5) }
        val activity = launchApp()
        activity.openBook("form-salt-islands")
        waitUntil { texts(activity).contains("5 credits left") }
        clickText(activity.window.decorView, "Get it for 3 credits")
        waitUntil { find<RedeemPublisherCreditsDialogFragment>(activity) != null }
        val dialog = find<RedeemPublisherCreditsDialogFragment>(activity)!!
        dialog.requireView().findViewById<View>(R.id.buttonAction).performClick()
        waitUntil { dialog.requireView().findViewById<View>(R.id.buttonReadBook).isShown }
        assertTrue(backend.state.hasAccess(user.id, "form-salt-islands"))
        assertEquals(2, user.publisherCredits["lanternhouse"])
        dialog.requireView().findViewById<View>(R.id.buttonReadBook).performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun `removing the payment card clears it on the backend and offers to add one`() {
        val user = signIn { backend.state.addCard(it.id) }
        val activity = launchApp()
        activity.openPaymentSettings()
        waitUntil { activity.findViewById<View>(R.id.removeCardButton)?.isShown == true }
        activity.findViewById<View>(R.id.removeCardButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.findViewById<View>(R.id.addCardButton)?.isShown == true }
        assertFalse(user.id in backend.state.purchaseStore.cards)
    }

    @Test
    fun `the purchases list shows a purchase and opens its invoice as a PDF`() {
        val user = signIn()
        backend.state.purchaseStore.purchases += StoredPurchase("purchase-1", user.id, "form-quiet-valley", listOf(user.id), mapOf("amount" to 499, "currency" to "EUR"))
        val activity = launchApp()
        activity.openUserPurchaseList(user.id)
        waitUntil { activity.findViewById<View>(R.id.detailsToggleButton)?.isShown == true }
        activity.findViewById<View>(R.id.detailsToggleButton).performClick()
        waitUntil { activity.findViewById<View>(R.id.downloadInvoiceButton)?.isShown == true }
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        activity.findViewById<View>(R.id.downloadInvoiceButton).performClick()
        var started: android.content.Intent? = null
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it } != null }
        val viewer = started!!.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT) ?: started!!
        assertEquals("application/pdf", viewer.type)
    }
}
