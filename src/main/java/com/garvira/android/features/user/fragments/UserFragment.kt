/*
 * Shows one user's profile, identified by a user id in the fragment arguments. connect maps each
 * store state to Props and passes it to render together with the previous Props. render fills the
 * header images and name text, sets up the friend, follow or edit buttons, and shows the su menu
 * item to admins. A lazily built TabRendererProvider lets TabRenderer choose tabs from
 * TabRendererProps, which depend on AppConfig.educationProduct and on whether the viewed user is
 * the signed-in one. onStart requests the user, and an app bar offset listener that is added in
 * onViewCreated and removed in onDestroyView animates the header as it collapses.
 */
package com.garvira.android.features.user.fragments

import analytics.userMetadata
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentManager
import com.garvira.android.extensions.IconItemAdapter
import com.garvira.android.extensions.createShimmerListener
import com.garvira.android.extensions.finishShimmer
import com.garvira.android.extensions.getInitialUserTab
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.openReactionsPicker
import com.garvira.android.extensions.putSearchBookType
import com.garvira.android.extensions.putUserId
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.toDialogClickListener
import com.garvira.android.features.books.fragments.UserBooksFragment
import com.garvira.android.features.bookmarks.BookmarksFragment
import com.garvira.android.features.dictionary.DictionaryBookmarksListFragment
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.readingactivity.ReadingActivityFragment
import com.garvira.android.features.stats.UserReadingStatsFragment
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.features.user.activities.UserAddFavoriteAuthorActivity
import com.garvira.android.features.user.activities.UserProfilePrivacyEditActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.SuActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.FeedType
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.User
import com.garvira.android.models.coverUrlOrDefault
import com.garvira.android.ui.ImagePickerHandler
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import app.core.AppComponent
import app.core.AppConfig
import app.core.AppHolder
import app.core.PrivacyLevel
import app.feed.FeedFragment
import app.image.ImageUrls
import kotlinx.android.synthetic.main.screen_user.*
import com.garvira.android.R
import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.math.roundToInt

class UserFragment : BaseFragment() {

    /**
     * The same instance opens the image source dialog from the two edit buttons and later receives
     * the picked result in onActivityResult.
     */
    private val imagePickerHandler = ImagePickerHandler()

    /**
     * Every tab a profile can show. Which tabs appear, and in what order, is set by
     * TabRendererProps.tabTypes and does not follow the declaration order.
     */
    enum class UserTab : TabRenderer.TabType {
        PROFILE,
        ACTIVITY,
        BOOKS,
        GROUPS,
        COURSES,
        HIGHLIGHTS,
        BOOKMARKS,
        FRIENDS,
        CLASSMATES,
        STUDENTS,
        REVIEWS,
        DICTIONARY,
        STATISTICS;

        // Fixed English label that onTabChanged sends as the analytics "tab" value. On-screen
        // titles come from string resources in getTabTextResId instead, so the two can differ, as
        // with COURSES, which is logged as "Classrooms".
        val displayName: String
            get() = when (this) {
                PROFILE -> "Profile"
                ACTIVITY -> "Activity"
                BOOKS -> "Books"
                GROUPS -> "Groups"
                COURSES -> "Classrooms"
                HIGHLIGHTS -> "Highlights"
                BOOKMARKS -> "Bookmarks"
                FRIENDS -> "Friends"
                CLASSMATES -> "Classmates"
                STUDENTS -> "Students"
                REVIEWS -> "Reviews"
                DICTIONARY -> "Dictionary"
                STATISTICS -> "Statistics"
            }
    }

    /**
     * Snapshot of the store that render reads. user stays null until the fetched user appears in
     * state.users.objects, and currentUserId is null when no one is signed in.
     */
    private data class Props(
            val user: User?,
            val currentUserId: String?,
            val isCurrentUserAdmin: Boolean
    ) {
        companion object {
            /**
             * With no current user in state, this yields currentUserId = null and
             * isCurrentUserAdmin = false, so the su item stays hidden and the login-gated buttons
             * prompt for login.
             */
            fun fromState(state: AppState, userId: String): Props {
                val user = state.users.objects[userId]
                val currentUserId = state.currentUser?.id
                val isCurrentUserAdmin = state.currentUser?.admin ?: false

                return Props(
                        user = user,
                        currentUserId = currentUserId,
                        isCurrentUserAdmin = isCurrentUserAdmin
                )
            }
        }
    }

    /**
     * Built only after the viewed user is present in state, so user is non-null here.
     * isCurrentUser is computed in buildTabRendererProps by comparing with state.auth.id.
     */
    private data class TabRendererProps(
            val user: User,
            val isCurrentUser: Boolean
    ) : TabRenderer.TabRendererProps, AppComponent {

        /**
         * Recomputed on each read. listOfNotNull drops every tab whose takeIf condition fails. For
         * example, in EDUCATION, another user's teacher profile without edit rights gives 7 tabs:
         * PROFILE, COURSES, HIGHLIGHTS, ACTIVITY, STUDENTS, BOOKS, REVIEWS.
         */
        override val tabTypes: List<TabRenderer.TabType> get() =
                when (AppConfig.educationProduct) {
                    PrivacyLevel.EDUCATION -> listOfNotNull(
                            UserTab.PROFILE,
                            UserTab.COURSES,
                            UserTab.HIGHLIGHTS,
                            UserTab.ACTIVITY,
                            UserTab.BOOKMARKS.takeIf { isCurrentUser },
                            UserTab.STUDENTS.takeIf { user.accountType == AccountType.TEACHER }
                                    ?: UserTab.CLASSMATES,
                            UserTab.BOOKS,
                            UserTab.REVIEWS,
                            UserTab.DICTIONARY.takeIf { isCurrentUser },
                            UserTab.STATISTICS.takeIf { user.can?.edit == true }
                    )
                    // Your own profile gets all 9 tabs here. Another user's profile loses
                    // BOOKMARKS and DICTIONARY and has 7.
                    PrivacyLevel.PUBLIC -> listOfNotNull(
                            UserTab.PROFILE,
                            UserTab.ACTIVITY,
                            UserTab.BOOKS,
                            UserTab.HIGHLIGHTS,
                            UserTab.BOOKMARKS.takeIf { isCurrentUser },
                            UserTab.REVIEWS,
                            UserTab.GROUPS,
                            UserTab.FRIENDS,
                            UserTab.DICTIONARY.takeIf { isCurrentUser }
                    )
                }

        /**
         * The cast throws ClassCastException for any tab type that is not a UserTab. Past the
         * cast, the smart cast lets the when cover all UserTab values with no else branch.
         */
        override fun getTabTextResId(tabType: TabRenderer.TabType): Int {
            tabType as UserTab

            return when (tabType) {
                UserTab.PROFILE -> R.string.user_profile_tab_name_profile
                UserTab.ACTIVITY -> R.string.user_profile_tab_name_activity
                UserTab.BOOKS -> R.string.user_profile_tab_name_library
                UserTab.GROUPS -> R.string.user_profile_tab_name_groups
                UserTab.COURSES -> R.string.user_profile_tab_name_courses
                UserTab.HIGHLIGHTS -> R.string.user_profile_tab_name_highlights
                UserTab.BOOKMARKS -> R.string.bookmarks_list_tab_title_bookmarks
                UserTab.FRIENDS -> R.string.user_profile_tab_name_friends
                UserTab.CLASSMATES -> R.string.classmates_list_classmates_list_title
                UserTab.STUDENTS -> R.string.classmates_list_student_list_title
                UserTab.REVIEWS -> R.string.user_profile_tab_name_reviews
                UserTab.DICTIONARY -> R.string.user_profile_tab_name_dictionary
                UserTab.STATISTICS -> R.string.user_profile_tab_name_reading_statistics
            }
        }

        /**
         * Makes a fresh child fragment for the chosen tab. Every tab is scoped to user.id except
         * DICTIONARY, which uses UserMode with no id; that tab is only listed for the current
         * user.
         */
        override fun createFragment(
                tabRenderer: TabRenderer,
                tabType: TabRenderer.TabType
        ): BaseFragment =
                when (tabType as UserTab) {
                    UserTab.PROFILE ->
                        TabProfileFragment.newInstance(user.id).apply {
                            selectTab = { tabRenderer.selectTab(it) }
                        }
                    UserTab.ACTIVITY -> FeedFragment.newInstance(FeedType.User(user.id))
                    UserTab.BOOKS -> UserBooksFragment.newInstance(user.id)
                    UserTab.GROUPS -> TabGroupsFragment.newInstance(user.id)
                    UserTab.COURSES -> TabCoursesFragment.newInstance(user.id)
                    UserTab.HIGHLIGHTS -> ReadingActivityFragment.newInstance(ReadingActivitySource.User(user.id))
                    UserTab.BOOKMARKS -> BookmarksFragment.newInstance(userId = user.id)
                    UserTab.FRIENDS -> TabFriendsFragment.newInstance(user.id)
                    // Both tabs use the same fragment; only the title from getTabTextResId
                    // differs.
                    UserTab.CLASSMATES, UserTab.STUDENTS -> ClassmatesFragment.newInstance(user.id)
                    UserTab.REVIEWS -> TabReviewsFragment.newInstance(user.id)
                    UserTab.DICTIONARY -> DictionaryBookmarksListFragment.newInstance(DictionaryBookmarksListFragment.Mode.UserMode)
                    UserTab.STATISTICS -> UserReadingStatsFragment.newInstance(user.id)
                }

        /**
         * check throws IllegalStateException for a non-UserTab. In the event map, userMetadata is
         * added after "tab", so a key present in both takes the metadata value.
         */
        override fun onTabChanged(tabType: TabRenderer.TabType) {
            check(tabType is UserTab)

            eventReporter.logEvent(
                    "Show User Tab",
                    mapOf(
                            "tab" to tabType.displayName
                    ) + user.userMetadata()
            )
        }
    }

    /**
     * Throws if the arguments or the id are missing. The Props mapping, the su menu action and
     * buildTabRendererProps all depend on it, so this screen cannot work without a user id
     * argument.
     */
    private fun userId(): String =
            arguments?.getUserId() ?: throw IllegalStateException()

    /**
     * prevProps is null on the first call. With no user, the header is reset to placeholders with
     * every shimmer running. With a user, images reload only when their URL changed since the
     * previous render.
     */
    private fun render(props: Props, prevProps: Props?) {
        if (props.user == null) {
            AppHolder.imageLoader.cancelRequest(userAvatar)
            userAvatarShimmer.startShimmer()
            AppHolder.imageLoader.cancelRequest(userCover)
            userCoverShimmer.startShimmer()
            toolbar.title = ""
            userAvatar.setImageResource(R.color.gray)
            userCover.setImageResource(0)
            userName.text = ""
            userNameShimmer.startShimmer()
            userNameShimmer.visibility = View.VISIBLE
            username.text = ""
        } else {
            toolbar.title = props.user.name.toString()

            // On the first render prevProps is null, so a user with a null image compares equal
            // and this block is skipped. The avatar then keeps whatever it showed before, such as
            // the gray placeholder from the null-user branch.
            if (props.user.image != prevProps?.user?.image) {
                AppHolder.imageLoader.cancelRequest(userAvatar)

                if (props.user.image != null) {
                    userAvatarShimmer.startShimmer()
                    userAvatar.setImageResource(R.color.gray)

                    // The image URL depends on the view width, so wait for a layout if it is not measured yet
                    if (userAvatar.width > 0 && userAvatar.height > 0 && !userAvatar.isLayoutRequested) {
                        AppHolder.imageLoader
                                .load(
                                        ImageUrls.withWidth(props.user.image, userAvatar.width)
                                ).into(userAvatar, userAvatarShimmer.createShimmerListener())
                    } else {
                        // The listener removes itself on its first layout pass, so it loads the
                        // image once. It captures this render's props, and the URL width is read
                        // after layout, when the view has been measured.
                        userAvatar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                    view: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                            ) {
                                view.removeOnLayoutChangeListener(this)

                                AppHolder.imageLoader
                                        .load(
                                                ImageUrls.withWidth(props.user.image, userAvatar.width)
                                        ).into(userAvatar, userAvatarShimmer.createShimmerListener())
                            }
                        })
                    }
                } else {
                    // For a user with no image, the shimmer is stopped and the avatar cleared
                    // rather than left gray.
                    userAvatarShimmer.finishShimmer()
                    userAvatar.setImageResource(0)
                }
            }

            // Unlike the avatar, the cover has no null branch. Any change in coverUrlOrDefault
            // restarts the shimmer, clears the view and loads the new URL sized to the view width.
            if (props.user.coverUrlOrDefault != prevProps?.user?.coverUrlOrDefault) {
                AppHolder.imageLoader.cancelRequest(userCover)
                userCoverShimmer.startShimmer()
                userCover.setImageResource(0)

                if (userCover.width > 0 && userCover.height > 0 && !userCover.isLayoutRequested) {
                    AppHolder.imageLoader
                            .load(
                                    ImageUrls.withWidth(props.user.coverUrlOrDefault, userCover.width)
                            ).into(userCover, userCoverShimmer.createShimmerListener())
                } else {
                    userCover.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                        ) {
                            view.removeOnLayoutChangeListener(this)

                            AppHolder.imageLoader
                                    .load(
                                            ImageUrls.withWidth(props.user.coverUrlOrDefault, userCover.width)
                                    ).into(userCover, userCoverShimmer.createShimmerListener())
                        }
                    })
                }
            }

            // Once a user exists, the name shimmer is hidden and stopped. The username is
            // formatted through a string resource instead of being shown raw.
            userNameShimmer.visibility = View.GONE
            userNameShimmer.finishShimmer()
            userName.text = props.user.name.toString()
            username.text = getString(R.string.user_profile_username_text_value, props.user.username)

            // Buttons are redrawn on every render that has a user, even when the images are
            // unchanged, so friend and follow state follows each store update.
            renderButtons(props)

            // The safe call covers a menu without the su item. When the item exists, it is visible
            // only to admins.
            toolbar.menu.findItem(R.id.su)?.isVisible = props.isCurrentUserAdmin
        }
    }

    /**
     * All nine buttons are hidden first, so each call starts from a blank state. The own-profile
     * case or the PUBLIC friend/follow case then turns on just the buttons that match. Another
     * user in EDUCATION ends with none visible.
     */
    private fun renderButtons(props: Props) {
        editProfileButton.visibility = View.GONE
        unfriendButton.visibility = View.GONE
        acceptFriendButton.visibility = View.GONE
        addFriendButton.visibility = View.GONE
        cancelRequestButton.visibility = View.GONE
        followButton.visibility = View.GONE
        unfollowButton.visibility = View.GONE
        userCoverEditButton.visibility = View.GONE
        userImageEditButton.visibility = View.GONE

        // render only calls this with a user, but the guard also smart-casts props.user to
        // non-null for the click listeners below.
        props.user ?: return

        if (props.user.id == props.currentUserId) {
            userCoverEditButton.visibility = View.VISIBLE
            userImageEditButton.visibility = View.VISIBLE
            editProfileButton.visibility = View.VISIBLE
            userImageEditButton.setOnClickListener {
                imagePickerHandler.showImageSourceDialog(
                        fragment = this@UserFragment,
                        title = getString(R.string.choose_a_profile_picture),
                        type = ImagePickerHandler.ImageSource.IMAGE
                )
            }
            userCoverEditButton.setOnClickListener {
                imagePickerHandler.showImageSourceDialog(
                        fragment = this@UserFragment,
                        title = getString(R.string.choose_a_cover_photo),
                        type = ImagePickerHandler.ImageSource.COVER
                )
            }
            editProfileButton.setOnClickListener {
                showEditMenu()
            }
        } else if (AppConfig.educationProduct == PrivacyLevel.PUBLIC) {
            editProfileButton.visibility = View.GONE
            // Checks run in order: already a friend, then an incoming request, then an outgoing
            // request, then the add option. If both received and requested are set, only accept is
            // shown.
            if (props.user.me?.friend?.isFriend == true) {
                unfriendButton.visibility = View.VISIBLE
            } else if (props.user.me?.friend?.received != null) {
                acceptFriendButton.visibility = View.VISIBLE
            } else if (props.user.me?.friend?.requested != null) {
                cancelRequestButton.visibility = View.VISIBLE
            } else {
                addFriendButton.visibility = View.VISIBLE
            }
            // Follow state is independent of friendship, and exactly one of follow or unfollow is
            // shown.
            if (props.user.me?.follower == true) {
                unfollowButton.visibility = View.VISIBLE
            } else {
                followButton.visibility = View.VISIBLE
            }
        }

        // Listeners are attached on every call whether or not the button is visible, and each
        // captures this render's props until the next render replaces it. They re-check
        // currentUserId and the request ids because they cannot assume visibility.
        acceptFriendButton.setOnClickListener {
            val received = props.user.me?.friend?.received

            if (props.currentUserId != null && received != null) {
                store.dispatch(
                        UserRequests.AcceptFriendRequest(
                                props.currentUserId,
                                props.user.id,
                                received
                        )
                )
            }
        }

        // A signed-out user who taps add friend or follow is sent to login. The unfollow listener
        // does nothing when signed out.
        addFriendButton.setOnClickListener {
            if (props.currentUserId != null) {
                store.dispatch(UserRequests.PostFriendRequest(props.currentUserId, props.user.id))
            } else {
                store.dispatch(AuthActions.RequestLogin(null))
            }
        }

        unfollowButton.setOnClickListener {
            if (props.currentUserId != null) {
                store.dispatch(UserRequests.DeleteFollow(props.currentUserId, props.user.id))
            }
        }

        followButton.setOnClickListener {
            if (props.currentUserId != null) {
                store.dispatch(UserRequests.PostFollow(props.currentUserId, props.user.id))
            } else {
                store.dispatch(AuthActions.RequestLogin(null))
            }
        }

        // Cancelling a request and unfriending go through a confirmation dialog. Accept, add,
        // follow and unfollow dispatch right away.
        cancelRequestButton.setOnClickListener {
            val requested = props.user.me?.friend?.requested

            if (props.currentUserId != null && requested != null) {
                showConfirmDialog(getString(R.string.cancel_friend_request)) {
                    store.dispatch(
                            UserRequests.DeleteFriendRequest(
                                    props.currentUserId,
                                    props.user.id,
                                    requested
                            )
                    )
                }
            }
        }

        unfriendButton.setOnClickListener {
            if (props.currentUserId != null) {
                showConfirmDialog(getString(R.string.delete_from_your_friends)) {
                    store.dispatch(UserRequests.DeleteFriend(props.currentUserId, props.user.id))
                }
            }
        }
    }

    /**
     * Does nothing when the fragment has no context. Both buttons share one listener, and only
     * BUTTON_POSITIVE runs request; the neutral button just closes the dialog.
     */
    private fun showConfirmDialog(title: String, request: () -> Unit) {
        val context = context ?: return

        with(AlertDialog.Builder(context)) {
            setTitle(title)

            val listener = DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    request()
                }
            }

            setPositiveButton(getString(android.R.string.yes), listener)
            setNeutralButton(getString(android.R.string.cancel), listener)

            create().show()
        }
    }

    /**
     * Reached only from the own-profile edit button. toDialogClickListener turns the four items
     * into the click listener for the adapter rows, and each item's action holds what its row
     * does.
     */
    private fun showEditMenu() {
        val context = context ?: return

        val items = listOf(
                IconItemAdapter.Item(
                        getString(R.string.edit_your_favorite_book),
                        R.drawable.ic_expand
                ).apply {
                    // Uses activity?, so a tap that arrives after the fragment has detached starts
                    // nothing.
                    action = {
                        activity?.startActivity(
                                Intent(context, UserAddBookActivity::class.java).apply {
                                    putSearchBookType(UserAddBookActivity.AddBookType.FAVORITE_BOOK)
                                }
                        )
                    }
                },
                IconItemAdapter.Item(getString(R.string.edit_your_favorite_author), R.drawable.ic_add_to_list)
                        .apply {
                            action = {
                                activity?.startActivity(Intent(context, UserAddFavoriteAuthorActivity::class.java))
                            }
                        },
                IconItemAdapter.Item(getString(R.string.edit_your_favorite_reaction), R.drawable.ic_pick_mood)
                        .apply {
                            action = {
                                openReactionsPicker(
                                        context,
                                        ReactionTarget.UserFavoriteReaction()
                                )
                            }
                        },
                IconItemAdapter.Item(
                        getString(R.string.edit_you_privacy_settings),
                        R.drawable.ic_privacy_open
                ).apply {
                    // Because this menu appears only on your own profile, the id taken from the
                    // arguments is the signed-in user's id.
                    action = {
                        activity?.startActivity(
                                Intent(context, UserProfilePrivacyEditActivity::class.java).apply {
                                    putUserId(arguments?.getUserId())
                                }
                        )
                    }
                }
        )

        AlertDialog.Builder(context)
                .setAdapter(IconItemAdapter(context, items), items.toDialogClickListener())
                .setTitle(getString(R.string.user_profile_edit_menu_title))
                .show()
    }

    /**
     * su asks the store to switch to the viewed user and returns true to mark the click as
     * handled. Any other item returns false.
     */
    private val toolbarMenuListener =
            Toolbar.OnMenuItemClickListener { item ->
                when (item?.itemId) {
                    R.id.su -> {
                        store.dispatch(SuActions.SwitchUser(userId()))
                        true
                    }
                    else -> false
                }
            }

    // Fades the toolbar title in and shrinks the avatar and user info as the app bar collapses
    private val appBarOffsetListener =  object : AppBarLayout.OnOffsetChangedListener {
        // Worked example: scroll range 600 and toolbar 150 give 450. At offset -225, percentage is
        // 0.5, scaled is about 0.71 and the title stays transparent. The title starts fading in
        // only once scaled drops below 0.2, past about -387. At -450 or further, the title is
        // fully opaque and the avatar is scaled to 0.
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            val minOffset = appBarLayout.totalScrollRange
            val toolbarHeight = toolbar.height
            val minOffsetAdjusted = minOffset - toolbarHeight

            // A range no larger than the toolbar would divide by zero or flip the sign, so no
            // animation runs in that case.
            if (minOffsetAdjusted <= 0) {
                return
            }

            val percentage = 1 - min(1f, verticalOffset.absoluteValue / minOffsetAdjusted.toFloat())
            // Reaches 1 while 30% or more of the collapsible range remains, so the avatar and user
            // info keep full size over the first part of the scroll.
            val percentageScaled = (min(percentage, 0.7f) / 0.7f)
            val textPercentage = 1 -  min(percentageScaled, 0.2f) / 0.2f
            val textOpacity = (textPercentage * 255).roundToInt()

            collapsingToolbar.setCollapsedTitleTextColor(
                    ColorUtils.setAlphaComponent(
                            ContextCompat.getColor(appBarLayout.context, R.color.white),
                            textOpacity
                    )
            )

            collapsingToolbar.setExpandedTitleColor(
                    ColorUtils.setAlphaComponent(
                            ContextCompat.getColor(appBarLayout.context, R.color.black),
                            textOpacity
                    )
            )

            // With the pivot at the bottom center, the avatar shrinks toward its lower edge
            // instead of toward its middle.
            userAvatar.pivotX = userAvatar.measuredWidth / 2.0f
            userAvatar.pivotY = userAvatar.measuredHeight.toFloat()
            userAvatar.scaleX = percentageScaled
            userAvatar.scaleY = percentageScaled
            userInfoContainer.alpha = percentageScaled
            userCoverEditButton.alpha = percentageScaled
        }
    }

    /**
     * Gives the base class the same lazily built provider that holds this screen's tab setup.
     */
    override val transitionCallback: TabRenderer.TabRendererProvider get() = tabRendererProvider

    /**
     * If the image picker handler consumes the result, the base class never sees it; otherwise the
     * result is passed through unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (imagePickerHandler.handleImagePickerResult(context, requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.screen_user, container, false)

    /**
     * Requests the user each time the fragment starts, so returning to the screen refreshes it. A
     * missing id silently skips the fetch here, while userId() would throw.
     */
    override fun onStart() {
        super.onStart()

        val userId = arguments?.getUserId()
        if (userId != null) {
            store.dispatch(UserRequests.Fetch(userId))
        }
    }

    /**
     * The toolbar and app bar listeners are set up before connect. The Props mapping calls
     * userId(), so a missing id argument throws at this point.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar.setToolbarBackNavigation(this)

        toolbar.setOnMenuItemClickListener(toolbarMenuListener)

        appbar.addOnOffsetChangedListener(appBarOffsetListener)

        connect(store, this, { Props.fromState(it, userId()) }, this::render)
    }

    /**
     * The offset listener touches this fragment's views, so it is detached before the view goes
     * away.
     */
    override fun onDestroyView() {
        appbar.removeOnOffsetChangedListener(appBarOffsetListener)

        super.onDestroyView()
    }

    /**
     * Created once per fragment instance, and only on first use. Its members are getters, so each
     * read looks up the current view and does not keep views from an earlier one.
     */
    private val tabRendererProvider by lazy {
        object : TabRenderer.TabRendererProvider {
            override val fragmentManager: FragmentManager get() =
                    childFragmentManager

            /**
             * Throws when there is no view, so TabRenderer may only read it while the view exists.
             */
            override val tabLayout: TabLayout get() =
                    view?.findViewById<TabLayout>(R.id.tabLayout) ?: throw IllegalStateException()

            override val containerId: Int get() = R.id.fragmentContainer

            /**
             * Returns EmptyProps until the fetched user is in state, so the tabs appear only after
             * the user loads.
             */
            override fun buildTabRendererProps(state: AppState): TabRenderer.TabRendererProps =
                    state.users.objects[userId()]?.let {
                        TabRendererProps(
                                it,
                                it.id == state.auth.id
                        )
                    } ?: TabRenderer.EmptyProps

            /**
             * An initial tab can be passed in the arguments, with PROFILE as the default.
             */
            override val defaultTabType: TabRenderer.TabType get() = arguments?.getInitialUserTab()
                    ?: UserTab.PROFILE

            /**
             * Unlike tabLayout, this returns null when there is no view.
             */
            override val appBarLayout: AppBarLayout? get() =
                    view?.findViewById<AppBarLayout>(R.id.appbar)
        }
    }

}
