/*
 * Shows a bottom-sheet form for naming a new shelf and choosing its privacy, then sends a
 * create-shelf request to the store and closes. The chosen privacy lives in a field: the menu
 * callback writes it, and submit reads it. The privacy values on offer come from the store through
 * Props. render re-attaches the privacy button's handler, so the menu uses the list from the
 * latest render. The Done key and the create button both go through submit.
 */
package com.garvira.android.features.shelves

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.widget.TooltipCompat
import androidx.lifecycle.lifecycleScope
import com.garvira.android.components.FormField
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.forCurrentUser
import com.garvira.android.models.PrivacyValue
import com.garvira.android.ui.BaseConnectedFragment
import com.garvira.android.ui.showPrivacyMenu
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import app.core.AppConfig
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings

class CreateShelfDialogFragment : BaseConnectedFragment<CreateShelfDialogFragment.Props>() {

    /**
     * Starts as ME for each new instance. Only updatePrivacy changes it, and submit sends whatever
     * it holds at that moment.
     */
    private var selectedPrivacy: PrivacyValue = PrivacyValue.ME

    private fun submit() {
        // Resolves to null if the view is already gone or the field has no text, so the blank
        // check below covers both cases.
        val name = view?.findViewById<FormField>(Ids.titleField)?.input?.text?.toString()
        // An empty or whitespace-only name leaves the dialog open and dispatches nothing.
        if (name.isNullOrBlank()) return

        // The silent flag from the arguments is passed through unchanged with the request.
        store.dispatch(ShelvesRequests.CreateShelf(name, selectedPrivacy, isSilent()))
        // Allowing state loss lets the dismiss go through even if submit runs after the host has
        // saved its state.
        dismissAllowingStateLoss()
    }

    /**
     * Throws IllegalStateException when the fragment has no arguments. newInstance always sets
     * them, and a missing key reads as false.
     */
    private fun isSilent() = checkNotNull(arguments).getBoolean("silent")

    /**
     * Keeps the field and the button icon in step, so the icon shows the value that submit will
     * send.
     */
    private fun updatePrivacy(value: PrivacyValue) {
        selectedPrivacy = value
        view?.findViewById<MaterialButton>(Ids.privacyButton)?.setIconResource(value.icon)
    }

    private fun showPrivacyPicker(privacyValues: List<PrivacyValue>, view: View) {
        privacyValues.showPrivacyMenu(view) { updatePrivacy(it) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also { dialog ->
            dialog.setOnShowListener {
                // Looked up once the dialog is shown, and nothing changes if the container is
                // absent. Turning hideable off stops the sheet from being dismissed by dragging it
                // down.
                val sheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                sheet?.let { BottomSheetBehavior.from(it).isHideable = false }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(Layouts.createShelfDialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SectionMedium>(Ids.header).bind(
                SectionMedium.Data(
                        titleResId = Strings.createShelfTitle))

        view.findViewById<FormField>(Ids.titleField).configure(
                type = FormField.InputType.TEXT,
                inputHintResId = Strings.shelfNameHint,
                action = FormField.ImeAction.Done { submit() })

        view.findViewById<MaterialButton>(Ids.privacyButton).apply {
            // The first icon matches the default privacy. The click handler is attached later, in
            // render, once props exist.
            setIconResource(selectedPrivacy.icon)
            TooltipCompat.setTooltipText(this, getString(Strings.privacyTooltip))
        }
        view.findViewById<Button>(Ids.createButton).setOnClickListener { submit() }

        // The focus and keyboard request waits until the view lifecycle is at least started. It is
        // dropped if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            view.findViewById<FormField>(Ids.titleField).input.requestFocusAndShowKeyboard()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun render(props: Props, oldProps: Props?) {
        // Set again on every render so the menu captures the current props rather than an older
        // list. Does nothing while there is no view.
        view?.findViewById<MaterialButton>(Ids.privacyButton)?.setOnClickListener {
            showPrivacyPicker(props.userPrivacyValues, it)
        }
    }

    override fun mapStateToProps(state: AppState): Props {
        return Props.create(state)
    }

    data class Props(val userPrivacyValues: List<PrivacyValue>) {
        companion object {
            /**
             * Offers only the configured privacy values, narrowed to the current user by
             * forCurrentUser.
             */
            fun create(state: AppState) = Props(AppConfig.educationProduct.allowedPrivacyValues.forCurrentUser(state))
        }
    }

    companion object {
        /**
         * Defaults to not silent. The flag travels in the arguments so isSilent can read it after
         * the fragment is recreated.
         */
        fun newInstance(silent: Boolean = false): CreateShelfDialogFragment {
            return CreateShelfDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("silent", silent)
                }
            }
        }
    }
}
