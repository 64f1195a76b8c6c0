/*
 * Builds the More tab: a fragment hosting a RecyclerView whose rows come from an Epoxy controller
 * tied to the app store. Each time the fragment starts with a logged-in user, it asks the store to
 * fetch that user's schools. The controller turns AppState into Props in mapStateToProps, and
 * buildModels turns Props into section headers, navigation cells, spacers and a version label. Row
 * clicks either dispatch store actions (login, logout, code redeem, feedback dialogs) or open
 * screens through Context helpers and activity intents. Whether a user is logged in decides most
 * of the layout: the account and library sections need an auth id, and the login row appears only
 * without one.
 */
package com.garvira.android.features.more

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.core.AppConfig
import app.core.BuildType
import app.core.PrivacyLevel
import com.garvira.android.R
import app.tabbar.MainFragment
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.NavCellView
import com.garvira.android.components.SectionSmallView
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextCellVariant
import com.garvira.android.components.TextCellData
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openAccountSettings
import com.garvira.android.extensions.openAdminSearch
import com.garvira.android.extensions.openAppSettings
import com.garvira.android.extensions.openCreateClassroom
import com.garvira.android.extensions.openDownloadedBooks
import com.garvira.android.extensions.openThirdPartySoftware
import com.garvira.android.features.admin.AdminSearchDialogFragment
import com.garvira.android.features.debug.DebugStylesActivity
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.importBook.ImportBookActivity
import com.garvira.android.features.more.activities.SchoolsListActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.actions.SuActions
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Features
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedEpoxyController

class MoreFragment : MainFragment(R.layout.fragment_more) {

    /**
     * Created once with the fragment as lifecycle owner, so it outlives any single view;
     * setupRecyclerView attaches its adapter again to each new view.
     */
    private val epoxyController = MoreTabEpoxyController(this)

    /**
     * Uses requireView, so it must run only after the view exists, which is why onViewCreated
     * calls it.
     */
    private fun setupRecyclerView(context: Context) {
        requireView().findViewById<RecyclerView>(R.id.more_recycler_view).layoutManager =
            UnpredictiveLinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.more_recycler_view).adapter = epoxyController.adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the school list is fetched again each time the tab becomes
        // visible; a logged-out user triggers no request, and Props.schools then stays null.
        val userId = store.state.auth.id
        if (userId != null) {
            store.dispatch(UserRequests.FetchSchools(userId))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView(view.context)
    }

    private class MoreTabEpoxyController(owner: LifecycleOwner) :
        BaseConnectedEpoxyController<MoreTabEpoxyController.Props>(owner) {

        /**
         * Flattens the parts of AppState that the menu needs into one value, so buildModels never
         * reads the store state itself.
         */
        data class Props(
            val schools: List<String>?,
            val currentUserAccountType: AccountType?,
            val authId: String?,
            val canShowTermsOfUse: Boolean,
            val canCreateClassroom: Boolean,
            val canPrivacy: Boolean,
            val canMailTo: Boolean,
            val canImportEbook: Boolean,
            val suIsActive: Boolean,
            val isOffline: Boolean,
            val isAdmin: Boolean,
        )

        /**
         * The positive button reads props when it is tapped, not when the dialog opens, so it acts
         * on the switch-user state current at confirmation.
         */
        private fun confirmLogout(context: Context) {
            AlertDialog.Builder(context)
                .setTitle(R.string.logout)
                .setMessage(
                    if (props.suIsActive) R.string.su_logout
                    else R.string.logout_confirmation
                )
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(if (props.suIsActive) R.string.su_logout else R.string.logout) { _, _ ->
                    if (props.suIsActive)
                        // A switch-user session only ends that session, and recent searches are
                        // left untouched.
                        store.dispatch(SuActions.Logout())
                    else {
                        // Recent queries are cleared before the logout action, so they are
                        // dispatched in that order on a normal logout.
                        store.dispatch(SearchActions.ClearRecentQueries())
                        store.dispatch(AuthActions.Logout())
                    }
                }
                .show()
        }

        override fun buildModels() {
            // Positional destructuring follows the Props constructor order, not the names;
            // reordering Props fields would silently swap same-typed Booleans such as canPrivacy
            // and canMailTo.
            val (
                schools,
                accountType,
                authId,
                canShowTermsOfUse,
                canCreateClassroom,
                canPrivacy,
                canMailTo,
                canImportBook,
                suIsActive,
                isOffline,
                isAdmin,
            ) = props

            // Models are gathered into a list first, so the separator pass at the end can look at
            // each model's successor before anything is added to the controller.
            val models: MutableList<EpoxyModel<*>> = mutableListOf()

            // The account and library sections are built only for a logged-in user.
            if (authId != null) {
                models.add(
                    SectionSmallView.SectionItem(
                        SectionSmallView.SectionData(
                            titleResId = R.string.account
                        )
                    )
                )
                models.add(
                    UserCell.UserCellConnector(
                        owner = owner, data = UserCell.CellData(userId = authId)
                    )
                )
                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        titleResId = R.string.account_settings
                    )
                ).setClickListener {
                    it.openAccountSettings()
                })
                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        titleResId = R.string.settings
                    )
                ).setClickListener {
                    it.openAppSettings()
                })
                // Code redeem, schools and classroom creation exist only in the education product.
                if (AppConfig.educationProduct == PrivacyLevel.EDUCATION) {
                    models.add(NavCellView.NavCellItem(
                        NavCellView.Data(
                            titleResId = R.string.redeem_code
                        )
                    ).setClickListener { store.dispatch(AuthActions.RequestCodeRedeem()) })
                    models.add(NavCellView.NavCellItem(
                        NavCellView.Data(
                            titleResId = R.string.schools
                        )
                    ).setClickListener { context: Context ->
                        SchoolsListActivity.start(context)
                    })
                    if (accountType == AccountType.TEACHER) {
                        // Schools is null until the fetch from onStart lands in the store, so a
                        // teacher sees the create-classroom row only after at least one school is
                        // known and the feature is enabled.
                        if (!schools.isNullOrEmpty() && canCreateClassroom) {
                            models.add(NavCellView.NavCellItem(
                                NavCellView.Data(
                                    titleResId = R.string.create_classroom
                                )
                            ).setClickListener { context: Context ->
                                eventReporter.logEvent(
                                    "Click Create Classroom", mapOf(
                                        "source" to "More"
                                    )
                                )
                                context.openCreateClassroom()
                            })
                        }
                    }
                }

                models.add(
                    SectionSmallView.SectionItem(
                        SectionSmallView.SectionData(
                            titleResId = R.string.library
                        )
                    )
                )

                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        titleResId = R.string.downloaded_books
                    )
                ).setClickListener { context: Context ->
                    context.openDownloadedBooks()
                })

                // The flag is already false without an auth id; in the education product only
                // teachers get true, elsewhere every logged-in user does.
                if (canImportBook) {
                    models.add(NavCellView.NavCellItem(
                        NavCellView.Data(
                            titleResId = R.string.import_ebook
                        )
                    ).setClickListener { context: Context ->
                        ImportBookActivity.start(context = context)
                    })
                }

            }

            models.add(
                SectionSmallView.SectionItem(
                    SectionSmallView.SectionData(
                        titleResId = R.string.about
                    )
                )
            )

            // Shown only when logged out, taking the place of the account section.
            if (authId == null) {
                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        titleResId = R.string.login
                    )
                ).setClickListener {
                    store.dispatch(
                        AuthActions.RequestLogin()
                    )
                })
            }
            // Opens the terms URL from a string resource through an ACTION_VIEW intent, so a
            // browser or other handler on the device shows the page.
            if (canShowTermsOfUse) {
                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        titleResId = R.string.terms_of_use
                    )
                ).setClickListener { context: Context ->
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.terms_of_use_url))
                        )
                    )
                })
            }

            // Same pattern as terms of use, with the privacy policy URL resource.
            if (canPrivacy) {
                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        titleResId = R.string.privacy_policy
                    )
                ).setClickListener { context: Context ->
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_policy_url))
                        )
                    )
                })
            }
            models.add(NavCellView.NavCellItem(
                NavCellView.Data(
                    titleResId = R.string.third_party_software
                )
            ).setClickListener { context: Context ->
                context.openThirdPartySoftware()
            })
            if (canMailTo) {
                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        titleResId = R.string.contact_us
                    )
                ).setClickListener {
                    store.dispatch(FeedbackAction.ShowContactUsDialog)
                })
            }
            // Logout needs a logged-in user, and an offline user can still leave a switch-user
            // session. For example, offline with suIsActive false hides the row, while offline
            // with suIsActive true shows it as the switch-user logout.
            if (authId != null && (suIsActive || !isOffline)) {
                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        titleResId = if (suIsActive) R.string.su_logout else R.string.logout,
                        titleColorResId = R.color.destructive
                    )
                ).setClickListener { context: Context ->
                    confirmLogout(context = context)
                })
            }

            // The admin header and rows use literal titles instead of string resources, and they
            // appear only when the current user's admin flag is true.
            if (isAdmin) {
                models.add(
                    SectionSmallView.SectionItem(
                        SectionSmallView.SectionData(
                            title = "[Admin]"
                        )
                    )
                )

                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        title = "[Admin] Search user",
                    )
                ).setClickListener { context: Context ->
                    context.openAdminSearch(
                        mode = AdminSearchDialogFragment.Mode.User,
                    )
                })
            }

            // These debug rows are added only in Debug and Staging builds.
            if (AppConfig.buildEnvironment in listOf(BuildType.Debug, BuildType.Staging)) {
                models.add(
                    SectionSmallView.SectionItem(
                        SectionSmallView.SectionData(
                            title = "[Debug]"
                        )
                    )
                )
                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        title = "[Debug] Show Styles",
                    )
                ).setClickListener { context: Context ->
                    context.startActivity(
                        Intent(context, DebugStylesActivity::class.java)
                    )
                })
                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        title = "[Debug] Audio activity",
                    )
                ).setClickListener { context: Context ->
                    context.startActivity(
                        Intent(context, AudioBookActivity::class.java)
                    )
                })
                models.add(NavCellView.NavCellItem(
                    NavCellView.Data(
                        title = "[Debug] rate the app",
                    )
                ).setClickListener {
                    store.dispatch(FeedbackAction.ShowRateUsDialog)
                })
            }

            // The literal ids give the spacer and label stable identities.
            models.add(SpacerModel("VersionSpacer", 16f))

            // Formats the label from the app name and AppConfig.versionDescription, using the
            // application context because this controller holds no Context of its own.
            models.add(
                TextCellVariant("VersionLabel", TextCellData(
                    text = getAppContext().getString(
                        R.string.version_format, getAppContext().getString(R.string.app_name),
                        AppConfig.versionDescription
                    ),
                    textColorId = R.color.text_secondary,
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                )
                )
            )
            models.add(SpacerModel("FooterSpacer", 32f))

            // Bind separator to nav items
            models.forEachIndexed { index, i ->
                val nextIndex = index + 1
                // Only navigation cells get a separator, and only when the next model is also a
                // navigation cell. For example, with [header, A, B, header], A shows one and B
                // does not; the last cell of the list, before the version spacer, never shows one.
                if (i is NavCellView.NavCellItem) {
                    val shouldShowSeparator = nextIndex < models.size && models[nextIndex] is NavCellView.NavCellItem
                    i.data.showSeparator = shouldShowSeparator
                }
                // addTo comes after showSeparator is set, so the model is added with its final
                // separator value; every model is added in list order, including headers and
                // spacers.
                i.addTo(this)
            }
        }

        /**
         * Recomputed from the full AppState; buildModels relies only on the values produced here.
         */
        override fun mapStateToProps(state: AppState): Props {
            val authId = state.auth.id
            // Schools are stored per user id, so this is null when logged out or before this
            // user's schools have been fetched.
            val schools: List<String>? = state.users.schools[state.auth.id]
            val currentUserAccountType: AccountType? = state.currentUser?.accountType
            val canShowTermsOfUse: Boolean = state.currentUser.hasFeature(Features.TERMS_OF_USE)
            val canCreateClassroom: Boolean =  state.currentUser.hasFeature(Features.CREATE_COURSE)
            val canPrivacy: Boolean =  state.currentUser.hasFeature(Features.PRIVACY)
            val canMailTo: Boolean =  state.currentUser.hasFeature(Features.MAIL_TO)
            // Yields false with no auth id. With an auth id, it is true outside the education
            // product, and inside it only a teacher account yields true, so a student gets false.
            val canImportBook: Boolean = authId?.let {
                if(AppConfig.educationProduct == PrivacyLevel.EDUCATION) {
                    state.currentUser?.accountType == AccountType.TEACHER
                } else {
                    true
                }
            } ?: false
            // Switch-user mode is active whenever the auth state holds an su id, whatever that
            // id's value is.
            val suIsActive: Boolean = state.auth.suId != null
            val isOffline: Boolean = state.ui.isOffline
            // Comparing with true maps a missing current user or admin flag to false.
            val isAdmin: Boolean = state.currentUser?.admin == true
            return Props(
                schools,
                currentUserAccountType,
                authId,
                canShowTermsOfUse,
                canCreateClassroom,
                canPrivacy,
                canMailTo,
                canImportBook,
                suIsActive,
                isOffline,
                isAdmin
            )
        }
    }
}
