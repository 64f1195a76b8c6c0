/*
 * Shows the privacy setting of each field of one user's profile and lets the user change each
 * setting through a dialog. onCreate reads the user id from the intent and attaches the list
 * adapter. onStart dispatches fetch requests to the store. newState turns each incoming AppState
 * into list rows, and tapping a row opens openPrivacyEditor, which dispatches the chosen value as
 * an update request. Friends and following rows are fetched and shown only when
 * AppConfig.educationProduct differs from PrivacyLevel.EDUCATION.
 */
package com.garvira.android.features.user.activities

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.core.AppConfig
import app.core.PrivacyLevel
import com.garvira.android.R
import com.garvira.android.extensions.getUserId
import com.garvira.android.features.user.adapters.ProfileTabsAdapter
import com.garvira.android.features.user.adapters.ProfileTabsAdapter.ProfileItemData
import com.garvira.android.features.user.adapters.ProfileTabsAdapter.ProfileItemType
import com.garvira.android.features.user.adapters.ProfileTabsAdapter.ProfileItemType.*
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.models.PrivacyValue
import com.garvira.android.ui.PrivacyDialogFragment
import com.garvira.android.ui.base.StoreConnectedActivity
import org.rekotlin.Subscription

class UserProfilePrivacyEditActivity : StoreConnectedActivity() {
    /**
     * Set in onCreate from the intent. While it is null, no requests are dispatched and newState
     * shows an empty list.
     */
    private var profileUserId: String? = null
    private var adapter: ProfileTabsAdapter? = null

    /**
     * type decides which update request is sent. privacyContainer supplies the value preselected
     * in the dialog and, for profile fields, the container that is copied with the new privacy.
     */
    private fun openPrivacyEditor(type: ProfileItemType, privacyContainer: PrivacyContainer<*>) {
        val privacyDialogBuilder = PrivacyDialogFragment.PrivacyDialogBuilder()
        privacyDialogBuilder.title = getString(R.string.privacy_edit_title)
        privacyDialogBuilder.selectedPrivacyValue = privacyContainer.privacy
        val privacyDialog = privacyDialogBuilder.build()
        privacyDialog.listener = object : PrivacyDialogFragment.OnPrivacySelectedListener { override fun onPrivacySelected(privacyValue: PrivacyValue) {
            // Copied to a local because the field is a mutable var. A null id makes the selection
            // do nothing.
            val id = profileUserId
            if (id != null) {
                // FRIENDS and FOLLOWING have their own requests that carry only the value. Every
                // other type updates the profile entry under type.getKey() with its container,
                // keeping its content and replacing only the privacy.
                when (type) {
                    ProfileItemType.FRIENDS -> store.dispatch(
                        UserRequests.UpdateFriendsPrivacy(
                            id,
                            privacyValue
                        )
                    )
                    ProfileItemType.FOLLOWING -> store.dispatch(
                        UserRequests.UpdateFollowingPrivacy(
                            id,
                            privacyValue
                        )
                    )
                    else -> store.dispatch(
                        UserRequests.UpdateProfile(
                            id,
                            type.getKey(),
                            privacyContainer.copy(privacy = privacyValue)
                        )
                    )
                }
            }
        } }
        privacyDialog.show(supportFragmentManager, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile_privacy_edit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val i = intent
        profileUserId = i.getUserId()
        adapter = ProfileTabsAdapter()

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    /**
     * Runs on every start, not only on creation, so returning to the screen reloads the data.
     * Results arrive later through newState.
     */
    override fun onStart() {
        super.onStart()
        val id = profileUserId
        if (id != null) {
            store.dispatch(UserRequests.FetchProfile(id))
            if (AppConfig.educationProduct != PrivacyLevel.EDUCATION) {
                store.dispatch(UserRequests.FetchFriendsPrivacy(id))
                store.dispatch(UserRequests.FetchFollowingPrivacy(id))
            }
        }
    }

    override fun newState(state: AppState) {
        super.newState(state)

        // Returns early while no adapter exists, which keeps the !! on the last line from failing.
        if (adapter == null) return
        val items = ArrayList<ProfileItemData>()

        val ourID = profileUserId
        if (ourID != null) {
            // Null profile fields are dropped by mapNotNull. For example, a profile with only a
            // biography and pinned books yields two rows, in the order listed here.
            state.users.profiles[ourID]?.let { profile ->
                items += listOf(
                    BIOGRAPHY to profile.biography,
                    FAVORITE_BOOK to profile.favoriteForm,
                    FAVORITE_AUTHOR to profile.favoriteAuthor,
                    FAVORITE_REACTION to profile.favoriteEmoji,
                    PINNED_BOOKS to profile.pinnedForms,
                ).mapNotNull { (type, container) ->
                    container?.let {
                        // Each row captures its own type and container, so its click edits only
                        // that field.
                        ProfileItemData(type, it.privacy) {
                            openPrivacyEditor(type, it)
                        }
                    }
                }
            }

            if (AppConfig.educationProduct != PrivacyLevel.EDUCATION) {
                state.users.objects[ourID]?.friendsPrivacy?.let { privacy ->
                    items += ProfileItemData(FRIENDS, privacy) {
                        // The friends privacy is a bare value. It is wrapped with Unit so that
                        // openPrivacyEditor can accept it, and only its privacy is read there.
                        openPrivacyEditor(FRIENDS, PrivacyContainer(privacy, Unit))
                    }
                }
                state.users.objects[ourID]?.followingPrivacy?.let { privacy ->
                    items += ProfileItemData(FOLLOWING, privacy) {
                        openPrivacyEditor(FOLLOWING, PrivacyContainer(privacy, Unit))
                    }
                }
            }
        }

        // Replaces the whole list each time, so a missing profile and a missing object leave the
        // list empty.
        adapter!!.setItems(items)
    }

    /**
     * A change elsewhere in AppState, such as another user's profile, does not trigger newState
     * here.
     */
    override fun applySubscription(
        subscription: Subscription<AppState>
    ): Subscription<AppState> {
        // true when neither this user's object nor profile changed
        return subscription.skipRepeats { oldState, newState ->
            newState.users.objects[profileUserId] == oldState.users.objects[profileUserId] &&
                newState.users.profiles[profileUserId] == oldState.users.profiles[profileUserId]
        }
    }
}
