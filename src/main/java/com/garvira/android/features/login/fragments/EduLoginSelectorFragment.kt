/*
 * Shows the education login choice screen: two tappable cells, one for entering a coupon and one
 * for signing in, plus a link button that opens a web page. Each cell click first logs an
 * onboarding event through eventReporter and then dispatches an AuthActions navigation action to
 * the store, so the event is recorded before the screen changes.
 */
package com.garvira.android.features.login.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garvira.android.components.PopinCell
import com.garvira.android.flux.actions.AuthActions
import com.google.android.material.button.MaterialButton
import kotlin.math.roundToInt
import com.garvira.android.R
import org.rekotlin.Action

class EduLoginSelectorFragment : BaseLoginFragment() {

    override fun getInitialAction(): Action = AuthActions.ShowEduLoginSelector

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.edu_login_selector, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The coupon cell dispatches ShowInviteInput, the same action InviteCodeFragment returns
        // as its initial action, so a coupon is entered through the invite-code screen.
        PopinCell.bind(
            view.findViewById(R.id.useCouponCell),
            PopinCell.Data(
                badgeResId = R.drawable.coupon_icon,
                titleTextResId = R.string.use_coupon,
                onClick = {
                    eventReporter.logEvent("Onboarding - Use Coupon")
                    store.dispatch(AuthActions.ShowInviteInput)
                }
            )
        )
        PopinCell.bind(
            view.findViewById(R.id.signInCell),
            PopinCell.Data(
                badgeResId = R.drawable.sign_in_icon,
                titleTextResId = R.string.sign_in,
                onClick = {
                    eventReporter.logEvent(
                        eventName = "Onboarding - Already Have Account",
                        metadata = mapOf("context" to "Welcome")
                    )
                    store.dispatch(AuthActions.ShowEmailSignInInput)
                }
            )
        )
        // Converts 32dp to pixels at the screen density and rounds, e.g. 64 px at density 2.0 or
        // 48 px at density 1.5.
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 32f, view.resources.displayMetrics
        ).roundToInt()
        // Only start and end padding are set. Top and bottom are forced to 0, and relative padding
        // swaps the sides in right-to-left layouts.
        listOf(view.findViewById<View>(R.id.useCouponCell), view.findViewById<View>(R.id.signInCell)).forEach {
            it.setPaddingRelative(margin, 0, margin, 0)
        }
        // The URL comes from a string resource, and ACTION_VIEW lets the system choose which
        // installed app opens it.
        requireView().findViewById<MaterialButton>(R.id.linkButton).setOnClickListener({ _ ->
            val webpage: Uri = Uri.parse(getString(R.string.link_url))
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            startActivity(intent)
        })
    }
}
