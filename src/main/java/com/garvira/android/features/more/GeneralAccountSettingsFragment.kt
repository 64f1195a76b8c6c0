/*
 * Renders an account settings screen and sends the user's edits through the store. Store state is
 * mapped into Props, and render compares each Props field with the previous one, so form fields
 * are rewritten only when their backing value changes. Remove email, save and delete each follow
 * the same steps. The work runs in the view lifecycle scope and sets a LoadingState that disables
 * the controls. It then dispatches a UserRequests action, awaits its completion, and resets to
 * NOMINAL in finally. A successful deletion opens a dialog, and dismissing that dialog logs the
 * user out and leaves the screen.
 */
package com.garvira.android.features.more

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.user.fragments.PageCountObjectiveSelectorFragment
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Features
import com.garvira.android.models.ReadingObjectives
import com.garvira.android.models.UserName
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton
import app.core.AppConfig
import app.core.RichTextHelper
import app.network.ApiException
import app.network.messageFor
import kotlinx.coroutines.launch
import app.markup.StringFormatter
import java.util.concurrent.CancellationException

class GeneralAccountSettingsFragment :
    StoreFragment<GeneralAccountSettingsFragment.Props>(R.layout.account_settings_general) {

    /**
     * Tracks which operation is in flight. applyLoadingState enables controls only in NOMINAL and
     * shows the one spinner that matches each of the other three values.
     */
    private enum class LoadingState {
        NOMINAL,
        REMOVING_EMAIL,
        SAVING_CHANGES,
        DELETING_ACCOUNT,
    }

    /**
     * canRemoveEmail needs all three of these: the education product flag, the EMAIL_PASSWORD
     * feature and a non-null email. showReadingStatsOnHome is true for any non-null pageCount, not
     * just the 10 that the switch sets.
     */
    override fun mapStateToProps(state: AppState) = Props(
        userId = state.auth.id,
        username = state.currentUser?.username,
        canUpdateEmail = state.currentUser.hasFeature(Features.EMAIL_PASSWORD),
        canRemoveEmail = AppConfig.educationProduct.isEducation &&
                state.currentUser.hasFeature(Features.EMAIL_PASSWORD) &&
                state.currentUser?.email != null,
        name = state.currentUser?.name,
        email = state.currentUser?.email,
        showReadingStatsOnHome = state.currentUser?.readingObjectives?.pageCount != null,
    )

    override fun render(props: Props, prevProps: Props?) {
        val view = view ?: return

        // Both name fields are reconfigured only on the first render or when the stored name
        // changes. An unrelated store update therefore doesn't overwrite text the user is typing.
        if (prevProps == null || props.name != prevProps.name) {
            view.findViewById<FormField>(R.id.firstNameField).configure(
                labelTextResId = R.string.first_name,
                inputHintResId = R.string.first_name,
                inputText = props.name?.first,
                type = FormField.InputType.PERSON_NAME,
                action = FormField.ImeAction.Next,
            )
            view.findViewById<FormField>(R.id.lastNameField).configure(
                labelTextResId = R.string.last_name,
                inputHintResId = R.string.last_name,
                inputText = props.name?.last,
                type = FormField.InputType.PERSON_NAME,
                action = FormField.ImeAction.Next,
            )
        }

        if (prevProps == null || props.username != prevProps.username) {
            view.findViewById<FormField>(R.id.usernameField).configure(
                labelTextResId = R.string.auth_signup_username,
                inputHintResId = R.string.auth_signup_username_hint,
                inputText = props.username,
                type = FormField.InputType.USERNAME,
                action = FormField.ImeAction.Next,
            )
        }

        if (prevProps == null || props.email != prevProps.email) {
            view.findViewById<FormField>(R.id.emailField).configure(
                labelTextResId = R.string.login_email_field,
                inputHintResId = R.string.login_email_field_hint,
                inputText = props.email,
                type = FormField.InputType.EMAIL,
                action = FormField.ImeAction.Done { props.userId?.let { saveChanges(it, props.email, props.username) }},
            )
        }

        // Visibility is reapplied on every render, outside the diff check, so it follows
        // canUpdateEmail even when the email is unchanged.
        view.findViewById<FormField>(R.id.emailField).visibility =
            if (props.canUpdateEmail) View.VISIBLE else View.GONE

        // The button needs both permission and a known user id. In every other case its listener
        // is cleared as well as hidden.
        if (props.canRemoveEmail && props.userId != null) {
            view.findViewById<MaterialButton>(R.id.removeEmailButton).apply {
                setOnClickListener { confirmRemoveEmail(props.userId) }
                visibility = View.VISIBLE
            }
        } else {
            view.findViewById<MaterialButton>(R.id.removeEmailButton).apply {
                setOnClickListener(null)
                visibility = View.GONE
            }
        }

        // isChecked is reset from the store on every render. The listener reads the state after
        // the user's toggle, so turning the switch on requests pageCount 10 and turning it off
        // sends null, which makes showReadingStatsOnHome false once the store updates.
        view.findViewById<SwitchCompat>(R.id.sw_show_reading_stats_home).apply {
            isChecked = props.showReadingStatsOnHome
            setOnClickListener {
                val criteria = if (view.findViewById<SwitchCompat>(R.id.sw_show_reading_stats_home).isChecked) {
                    ReadingObjectives(pageCount = 10)
                } else {
                    ReadingObjectives(pageCount = null)
                }
                store.dispatch(UserRequests.UpdateReadingObjectives(criteria))
            }
        }

        // Save and delete listeners are rebound on every render with the latest userId and props.
        // Without a user id both listeners are removed, so neither action can run.
        props.userId?.let { userId ->
            view.findViewById<MaterialButton>(R.id.btn_save_changes)
                .setOnClickListener { saveChanges(userId, props.email, props.username) }
            view.findViewById<MaterialButton>(R.id.btn_delete_account)
                .setOnClickListener { confirmDeleteAccount(userId) }
        } ?: run {
            view.findViewById<MaterialButton>(R.id.btn_save_changes).setOnClickListener(null)
            view.findViewById<MaterialButton>(R.id.btn_delete_account).setOnClickListener(null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)

        view.findViewById<MaterialButton>(R.id.btn_change_reading_objective).setOnClickListener {
            PageCountObjectiveSelectorFragment.newInstance("Settings").show(childFragmentManager, null)
        }

        // Starts with every guarded control enabled and all three spinners hidden.
        applyLoadingState(LoadingState.NOMINAL)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Any state other than NOMINAL disables username, email, remove, save and delete together, so
     * a second operation can't start while one runs. The name fields are left enabled. Example:
     * SAVING_CHANGES shows only saveChangesSpinner and hides removeEmailSpinner and
     * deleteAccountSpinner.
     */
    private fun applyLoadingState(state: LoadingState) {
        val view = view ?: return
        view.findViewById<FormField>(R.id.usernameField).input.isEnabled = state == LoadingState.NOMINAL
        view.findViewById<FormField>(R.id.emailField).input.isEnabled = state == LoadingState.NOMINAL
        view.findViewById<MaterialButton>(R.id.removeEmailButton).isEnabled =
            state == LoadingState.NOMINAL
        view.findViewById<ProgressBar>(R.id.removeEmailSpinner).visibility =
            if (state == LoadingState.REMOVING_EMAIL) View.VISIBLE else View.GONE
        view.findViewById<MaterialButton>(R.id.btn_save_changes).isEnabled =
            state == LoadingState.NOMINAL
        view.findViewById<ProgressBar>(R.id.saveChangesSpinner).visibility =
            if (state == LoadingState.SAVING_CHANGES) View.VISIBLE else View.GONE
        view.findViewById<MaterialButton>(R.id.btn_delete_account).isEnabled =
            state == LoadingState.NOMINAL
        view.findViewById<ProgressBar>(R.id.deleteAccountSpinner).visibility =
            if (state == LoadingState.DELETING_ACCOUNT) View.VISIBLE else View.GONE
    }

    /**
     * Removal runs only from the positive button. Cancel just closes the dialog.
     */
    private fun confirmRemoveEmail(userId: String) {
        val ctx = context ?: return
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(R.string.auth_detach_provider_title)
        builder.setPositiveButton(R.string.remove) { _, _ -> removeEmail(userId) }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    private fun removeEmail(userId: String) {
        // The coroutine is tied to the view lifecycle, so destroying the view cancels it. The
        // CancellationException is swallowed and finally still runs, where applyLoadingState
        // returns early because the view is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                applyLoadingState(LoadingState.REMOVING_EMAIL)
                val action = UserRequests.RemoveEmail(userId)
                store.dispatch(action)
                action.awaitCompletion()
                // The success snackbar is dispatched only if awaitCompletion returns normally. Any
                // other exception shows the generic connectivity error instead.
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.auth_detach_provider_success))
            } catch (e: CancellationException) {
                // ignore
            } catch (e: Exception) {
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.generic_connectivity_error))
            } finally {
                applyLoadingState(LoadingState.NOMINAL)
            }
        }
    }

    /**
     * Validates email, then first name, then username. It stops at the first bad field, marks it
     * with an error and focuses it, and no request is sent.
     */
    private fun saveChanges(userId: String, currentEmail: String?, currentUsername: String?) {
        val view = view ?: return

        val email = view.findViewById<FormField>(R.id.emailField).input.text.toString().let {
            if (it == currentEmail.orEmpty()) null else it
        }
        if (email != null && email.isBlank()) {
            view.findViewById<FormField>(R.id.emailField).status = FormField.Status.Error(
                getString(R.string.invalid_email_for_field)
            )
            view.findViewById<FormField>(R.id.emailField).input.requestFocusAndShowKeyboard()
            return
        }

        // A blank last name becomes null. The first name is kept as typed and must not be blank.
        val name = UserName(
            first = view.findViewById<FormField>(R.id.firstNameField).input.text.toString(),
            last = view.findViewById<FormField>(R.id.lastNameField).input.text?.toString()
                ?.takeUnless { it.isBlank() },
        )
        if (name.first.isBlank()) {
            view.findViewById<FormField>(R.id.firstNameField).status = FormField.Status.Error(
                getString(R.string.auth_signup_first_name_error)
            )
            view.findViewById<FormField>(R.id.firstNameField).input.requestFocusAndShowKeyboard()
            return
        }

        // Unlike the email check, there is no orEmpty here. With a null current username, an empty
        // field gives "", which fails the blank check below.
        val username = view.findViewById<FormField>(R.id.usernameField).input.text.toString().let {
            if (it == currentUsername) null else it
        }
        if (username != null && username.isBlank()) {
            view.findViewById<FormField>(R.id.usernameField).status = FormField.Status.Error(
                getString(R.string.invalid_username_for_field)
            )
            view.findViewById<FormField>(R.id.usernameField).input.requestFocusAndShowKeyboard()
            return
        }

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                applyLoadingState(LoadingState.SAVING_CHANGES)
                // Clears errors left from an earlier attempt before sending, so only the errors
                // from this request stay shown.
                view.findViewById<FormField>(R.id.emailField).status = null
                view.findViewById<FormField>(R.id.usernameField).status = null
                view.findViewById<FormField>(R.id.firstNameField).status = null
                val action =
                    UserRequests.Update(userId, email = email, username = username, name = name)
                store.dispatch(action)
                action.awaitCompletion()
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.settings_account_general_confirmation))
                // The screen is left only after the update completes; a failure keeps it open with
                // the errors shown.
                navigateBack()
            } catch (e: CancellationException) {
                // ignore
            } catch (e: Exception) {
                // An ApiException whose apiField is "email" or "username" puts the server's
                // message on that field. Any other field, or an exception that isn't an
                // ApiException, shows the generic connectivity snackbar.
                val error = e as? ApiException
                when (error?.apiField) {
                    "email" -> view.findViewById<FormField>(R.id.emailField).status = FormField.Status.Error(e.messageFor(view.context))
                    "username" -> view.findViewById<FormField>(R.id.usernameField).status = FormField.Status.Error(e.messageFor(view.context))
                    else -> store.dispatch(FeedbackAction.ShowSnackbar(R.string.generic_connectivity_error))
                }
            } finally {
                applyLoadingState(LoadingState.NOMINAL)
            }
        }
    }

    private fun confirmDeleteAccount(userId: String) {
        val ctx = context ?: return
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(R.string.settings_account_delete_confirmation_title)
        // The body text is built by StringFormatter with a RichTextHelper, not a plain string
        // resource.
        builder.setMessage(StringFormatter.format(ctx, R.string.settings_account_delete_confirmation_body, RichTextHelper(ctx)))
        builder.setPositiveButton(R.string.delete) { _, _ ->
            deleteAccount(userId)
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    private fun deleteAccount(userId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Here the loading state is set before the try, unlike the other two operations.
            // finally still resets it either way.
            applyLoadingState(LoadingState.DELETING_ACCOUNT)
            try {
                val action = UserRequests.DeleteAccount(userId)
                store.dispatch(action)
                action.awaitCompletion()
                // The dialog call doesn't block. finally resets the controls to NOMINAL right
                // after the dialog opens, and logout waits for the dialog to be dismissed.
                showLogoutDialog()
            } catch (e: CancellationException) {
                // ignore
            } catch (e: Exception) {
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.generic_connectivity_error))
            } finally {
                applyLoadingState(LoadingState.NOMINAL)
            }
        }
    }

    /**
     * If the fragment has no context, logout is dispatched at once without a dialog. Otherwise
     * logout and navigateBack run in the dismiss listener, so any dismissal (OK, back or tapping
     * outside) triggers them.
     */
    private fun showLogoutDialog() {
        val ctx = context
        if (ctx == null) {
            store.dispatch(AuthActions.Logout(false, false))
            return
        }
        AlertDialog.Builder(ctx).apply {
            setTitle(R.string.settings_account_delete_success_title)
            setMessage(R.string.settings_account_delete_success_body)
            setPositiveButton(android.R.string.ok, null)
            setOnDismissListener {
                store.dispatch(AuthActions.Logout(false, false))
                navigateBack()
            }
        }.show()
    }

    /**
     * render compares these fields one by one with the previous Props to decide which form fields
     * to reconfigure.
     */
    data class Props(
        val userId: String?,
        val username: String?,
        val canUpdateEmail: Boolean,
        val canRemoveEmail: Boolean,
        val name: UserName?,
        val email: String?,
        val showReadingStatsOnHome: Boolean,
    )
}
