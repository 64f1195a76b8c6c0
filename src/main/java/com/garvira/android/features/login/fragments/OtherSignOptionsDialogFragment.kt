/*
 * Shows a bottom sheet listing the sign-in providers passed in its arguments, one cell per
 * provider in the given order between two spacers. A click forwards to a fixed method on the
 * hosting LoginActivity2, or for CNED opens its own dialog, and then dismisses the sheet. The
 * provider list must be set through newInstance, because onViewCreated requires it and fails on
 * missing arguments.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.CellView
import com.garvira.android.components.SpacerModel
import com.garvira.android.ui.BaseBottomSheetFragment
import com.garvira.android.ui.base.BaseEpoxyController
import app.auth.login.LoginActivity2

class OtherSignOptionsDialogFragment : BaseBottomSheetFragment(R.layout.fragment_other_sign_options) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val providers = checkNotNull(arguments?.providers)
        // Each cell's click is routed back through onProviderClicked, so the controller holds no
        // reference to the fragment's activity.
        val controller = EpoxyController(providers, ::onProviderClicked)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = controller.adapter
        controller.requestModelBuild()
    }

    private fun onProviderClicked(provider: Provider) {
        // If the host is not a LoginActivity2, the call is skipped, yet the sheet is still
        // dismissed below.
        when (provider) {
            Provider.SIMON_SCHUSTER -> {
                (activity as? LoginActivity2)?.showSignUpForm()
            }
            Provider.TWITTER -> {
                (activity as? LoginActivity2)?.showSignInForm()
            }
            Provider.APPLE -> {
                (activity as? LoginActivity2)?.startAppleSignIn()
            }
            Provider.WSJ -> {
                (activity as? LoginActivity2)?.clearForm()
            }
            Provider.HARLEQUIN -> {
                (activity as? LoginActivity2)?.showError()
            }
            Provider.HARPER_COLLINS -> {
                (activity as? LoginActivity2)?.hideError()
            }
            Provider.CNED -> {
                // Shown on the parent fragment manager rather than this sheet's child manager, so
                // the dismiss below does not take the new dialog down with it.
                CnedAuthDialogFragment().show(parentFragmentManager, "CnedAuthDialog")
            }
            Provider.CLEVER -> {
                (activity as? LoginActivity2)?.showLoading()
            }
        }
        dismiss()
    }

    private class EpoxyController(
        private val providers: List<Provider>,
        private val onProviderClicked: (Provider) -> Unit
    ) : BaseEpoxyController() {

        override fun buildModels() {
            SpacerModel(
                key = "HeaderSpacer",
                heightDp = 16f
            ).addTo(this)

            for (provider in providers) {
                val cellData = CellView.CellData(
                    startIconResId = provider.startIconResId,
                    iconTintResId = provider.iconTintResId,
                    titleResId = provider.titleResId
                )
                cellData.onClick = { onProviderClicked(provider) }
                CellView.CellItem(cellData).addTo(this)
            }

            SpacerModel(
                key = "FooterSpacer",
                heightDp = 16f
            ).addTo(this)
        }
    }

    companion object {
        // Providers are stored in the arguments by their ordinal
        private var Bundle.providers: List<Provider>?
            get() = getIntArray("providers")?.map { Provider.values()[it] }
            set(value) {
                putIntArray("providers", value?.map { it.ordinal }?.toIntArray())
            }

        /**
         * The only place the providers argument is set; creating the fragment any other way leaves
         * onViewCreated without a list.
         */
        fun newInstance(providers: List<Provider>) = OtherSignOptionsDialogFragment().apply {
            arguments = Bundle().also {
                with(it) {
                    this.providers = providers
                }
            }
        }
    }

    enum class Provider(
        @StringRes val titleResId: Int,
        @DrawableRes val startIconResId: Int,
        @ColorRes val iconTintResId: Int = 0
    ) {
        APPLE(R.string.sign_option_apple, R.drawable.ic_apple, R.color.sign_option_icon_tint),
        CLEVER(R.string.sign_option_clever, R.drawable.ic_clever),
        CNED(R.string.sign_option_cned, R.drawable.ic_cned),
        HARLEQUIN(R.string.sign_option_harlequin, R.drawable.ic_harlequin),
        HARPER_COLLINS(R.string.sign_option_harper_collins, R.drawable.ic_harper_collins),
        SIMON_SCHUSTER(R.string.sign_option_simon_schuster, R.drawable.ic_simon_schuster, R.color.sign_option_icon_tint),
        TWITTER(R.string.sign_option_twitter, R.drawable.ic_twitter, R.color.twitter_icon_tint),
        WSJ(R.string.sign_option_wsj, R.drawable.ic_wsj, R.color.sign_option_icon_tint),
    }
}
