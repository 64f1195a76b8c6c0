/*
 * Shows the choice screen reached after an invite, where one cell leads to email sign-in and the
 * other to education sign-up. Each click first logs an onboarding event tagged with the context
 * Coupon Welcome Aboard, then dispatches the matching AuthActions navigation action. After
 * binding, both cells get equal start and end padding.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garvira.android.components.PopinCell
import com.garvira.android.flux.actions.AuthActions
import kotlin.math.roundToInt
import com.garvira.android.R
import org.rekotlin.Action

class InviteLoginSelectorFragment : BaseLoginFragment() {
    override fun getInitialAction(): Action = AuthActions.ShowInviteLoginSelector
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.invite_login_selector, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Dispatches the same ShowEmailSignInInput action as the sign-in cell on the education
        // selector, and differs only in its badge, title and event context.
        PopinCell.bind(
            view.findViewById(R.id.signInCell), PopinCell.Data(
                badgeResId = R.drawable.invite_sign_in_icon,
                titleTextResId = R.string.signin_use_primary,
                onClick = {
                    eventReporter.logEvent(
                        eventName = "Onboarding - Already Have Account",
                        metadata = mapOf("context" to "Coupon Welcome Aboard")
                    )
                    store.dispatch(AuthActions.ShowEmailSignInInput)
                }
            ))

        PopinCell.bind(view.findViewById(R.id.signUpCell), PopinCell.Data(
            badgeResId = R.drawable.invite_sign_up_icon,
            titleTextResId = R.string.signup_primary,
            onClick = {
                eventReporter.logEvent(
                    eventName = "Onboarding - Create Account",
                    metadata = mapOf("context" to "Coupon Welcome Aboard")
                )
                store.dispatch(AuthActions.ShowEducationSignUpInput)
            }
        )
        )

        // 32dp becomes pixels at the screen density, e.g. 32 × 2.625 = 84.0, which rounds to 84
        // px.
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 32f, view.resources.displayMetrics
        ).roundToInt()

        // Top and bottom padding are set to 0, overriding any set in the layout, while start and
        // end follow the layout direction.
        listOf(
            view.findViewById<View>(R.id.signInCell),
            view.findViewById<View>(R.id.signUpCell)
        ).forEach { loginCell ->
            loginCell.setPaddingRelative(margin, 0, margin, 0)
        }
    }
}
