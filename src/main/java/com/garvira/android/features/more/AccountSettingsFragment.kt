/*
 * Builds the account settings screen as a list of navigation rows whose presence depends on app
 * state. The nested controller turns AppState into Props, a set of flags saying which rows the
 * user may see, and buildModels turns those flags into clickable rows that open the matching
 * settings screens. The fragment gives its one lazily created controller to the base fragment and,
 * once the view exists, wires toolbar back navigation and turns off row animation.
 */
package com.garvira.android.features.more

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.core.AppConfig
import app.core.PrivacyLevel
import com.garvira.android.R
import com.garvira.android.R.layout as ResourceLayouts
import com.garvira.android.components.NavCellView.Data as NavCellData
import com.garvira.android.components.NavCellView.NavCellItem
import com.garvira.android.extensions.openGeneralAccountSettings
import com.garvira.android.extensions.openPasswordSettings
import com.garvira.android.extensions.openPaymentSettings
import com.garvira.android.extensions.openUserPurchaseList
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Features
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.EpoxyFragment

class AccountSettingsFragment :
    EpoxyFragment(ResourceLayouts.fragmentAccountSettings) {

    /**
     * The lazy delegate builds the controller on first access and keeps that one instance for the
     * fragment's lifetime, passing the fragment as its lifecycle owner.
     */
    private val controllerLazy = lazy {
        EpoxyController(this)
    }

    private val controller by controllerLazy

    /**
     * Returns the same controller on every call, because the lazy property is only initialised
     * once.
     */
    override fun createEpoxyController(): EpoxyController = controller

    /**
     * Gives null while the fragment has no view, before the view is created or after it is
     * destroyed.
     */
    override fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(R.id.recyclerView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setToolbarBackNavigation(this)

        // With no item animator, rows that appear or vanish after a rebuild change at once instead
        // of animating.
        view.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    class EpoxyController(
        owner: LifecycleOwner
    ) : BaseConnectedEpoxyController<EpoxyController.Props>(owner) {

        data class Props(
            val userId: String?,
            val canChangePassword: Boolean,
            val canChangePaymentSettings: Boolean,
            val canListPurchases: Boolean
        ) {
            companion object {
                /**
                 * Derives each flag from the current state. For example, in an EDUCATION build a
                 * signed-in student gets canListPurchases false, while in a PUBLIC build any state
                 * with a non-null auth id gets true.
                 */
                fun fromState(state: AppState): Props {
                    val userId = state.auth.id
                    val canChangePassword = state.currentUser.hasFeature(Features.EMAIL_PASSWORD)
                    val canChangePaymentSettings = state.currentUser.hasFeature(Features.TRADE)
                    val canListPurchases =
                        when (AppConfig.educationProduct) {
                            PrivacyLevel.PUBLIC -> {
                                state.auth.id != null
                            }

                            PrivacyLevel.EDUCATION -> {
                                // If currentUser is null, the safe call gives null, which never
                                // equals TEACHER, so the flag is false.
                                state.currentUser?.accountType == AccountType.TEACHER
                            }
                        }

                    return Props(
                        userId = userId,
                        canChangePassword = canChangePassword,
                        canChangePaymentSettings = canChangePaymentSettings,
                        canListPurchases = canListPurchases
                    )
                }
            }
        }

        /**
         * Runs on each state update, so the rows follow sign-in and feature changes.
         */
        override fun mapStateToProps(state: AppState): Props = Props.fromState(state)

        /**
         * The General row is always added first; password, payment and purchases rows follow in
         * that fixed order, each only when its flag is set.
         */
        override fun buildModels() {
            // Copies props into a local, so every click listener below uses the Props from this
            // build.
            val props = props

            NavCellItem(
                NavCellData(
                    titleResId = R.string.accountSettingsGeneral
                )
            ).apply {
                setClickListener { context ->
                    context.openGeneralAccountSettings()
                }
            }.addTo(this)

            if (props.canChangePassword) {
                NavCellItem(
                    NavCellData(
                        titleResId = R.string.accountSettingsPassword
                    )
                ).apply {
                    setClickListener { context ->
                        context.openPasswordSettings()
                    }
                }.addTo(this)
            }

            if (props.canChangePaymentSettings) {
                NavCellItem(
                    NavCellData(
                        titleResId = R.string.accountSettingsPayment
                    )
                ).apply {
                    setClickListener { context ->
                        context.openPaymentSettings()
                    }
                }.addTo(this)
            }

            if (props.canListPurchases) {
                NavCellItem(
                    NavCellData(
                        titleResId = R.string.accountSettingsPurchases
                    )
                ).apply {
                    setClickListener { context ->
                        props.userId?.let {
                            context.openUserPurchaseList(it)
                        }
                    }
                }.addTo(this)
            }
        }
    }
}
