/*
 * Shows one user's followers, following, friends or friend requests, chosen by intent extras.
 * `start` packs the user id and list type into those extras. `onCreate` reads the extras back,
 * sets the title and attaches the controller's adapter. `onStart` then dispatches the matching
 * fetch, so the list is requested again each time the screen becomes visible.
 */
package com.garvira.android.features.user.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garvira.android.R
import com.garvira.android.components.user.UserListEpoxyController
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.getUserListType
import com.garvira.android.extensions.putUserId
import com.garvira.android.extensions.putUserListType
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_user_list.*

class UserListActivity : BaseActivity() {

    companion object {

        /**
         * Callers should open the screen through this method so that both extras that `onCreate`
         * reads are present.
         */
        fun start(context: Context, userId: String, userListType: UserListEpoxyController.UserListType) {
            context.startActivity(
                    Intent(context, UserListActivity::class.java).apply {
                        putUserId(userId)
                        putUserListType(userListType)
                    }
            )
        }
    }

    private var userId: String? = null
    private var listType: UserListEpoxyController.UserListType? = null
    private var controller: UserListEpoxyController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing or unmatched list type leaves the title as an empty string.
        supportActionBar?.title = when (intent.getUserListType()) {
            UserListEpoxyController.UserListType.Followers -> getString(R.string.user_label_followers)
            UserListEpoxyController.UserListType.Following -> getString(R.string.user_label_following)
            UserListEpoxyController.UserListType.Friends -> getString(R.string.user_label_friends)
            UserListEpoxyController.UserListType.FriendsRequests -> getString(R.string.user_label_requests)
            else -> ""
        }

        userId = intent.getUserId()
        listType = intent.getUserListType()
        // Without a list type no controller is created, so the recycler view gets a null adapter
        // and stays empty.
        controller = listType?.let { UserListEpoxyController(this, it, userId) }
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        recyclerView.adapter = controller?.adapter
    }

    override fun onStart() {
        super.onStart()

        // With no user id in the intent, no fetch is dispatched.
        val pUserId = userId ?: return
        when (listType) {
            // Followers, following and friends each request the first page: offset 0, limit 50.
            UserListEpoxyController.UserListType.Followers -> store.dispatch(UserRequests.FetchFollowers(id = pUserId, offset = 0, limit = 50))
            UserListEpoxyController.UserListType.Following -> store.dispatch(UserRequests.FetchFollowing(id = pUserId, offset = 0, limit = 50))
            UserListEpoxyController.UserListType.Friends -> store.dispatch(UserRequests.FetchFriends(id = pUserId, offset = 0, limit = 50))
            // Friend requests are fetched only when the listed user is the signed-in user; for
            // anyone else no request is sent. This request passes no paging arguments.
            UserListEpoxyController.UserListType.FriendsRequests -> if (pUserId == store.state.auth.id) {
                store.dispatch(UserRequests.FetchFriendsRequests(id = pUserId))
            }

            else -> return
        }
    }
}
