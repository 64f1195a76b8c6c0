/*
 * Base fragment for screens whose layout has profile, search and notifications controls in a top
 * bar. onViewCreated sets tooltips and click handlers, then connects to the store, mapping
 * AppState to a small Props snapshot. Each store update calls render with the new and previous
 * Props. Render toggles button and badge visibility and reloads the avatar only when its URL
 * changes. Click handlers read the store or open screens through context extensions.
 */
package app.tabbar

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import analytics.onAnalyticsEvent
import app.core.AppHolder
import app.image.ImageUrls
import com.garvira.android.R
import com.garvira.android.extensions.ImageTransform
import com.garvira.android.extensions.openNotifications
import com.garvira.android.extensions.openSearch
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.tint
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseFragment

/**
 * Provides the implementation for the handling of the profile button, search button and notifications button.
 */
abstract class MainFragment(@LayoutRes contentLayoutId: Int = 0) : BaseFragment(contentLayoutId) {
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The layout must contain profileButton, searchBox, tapToSearchButton, notificationsButton and
     * notificationsBadgeImage; a missing ID fails when its listener is set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Profile
        view.findViewById<ImageButton>(R.id.profileButton).apply {
            TooltipCompat.setTooltipText(this, getString(R.string.profile_button_accessibility_label))
            setOnClickListener { onProfileClick(this, it) }
        }

        // Search
        ViewCompat.setTransitionName(view.findViewById<SearchView>(R.id.searchBox), "searchView")
        view.findViewById<View>(R.id.tapToSearchButton).setOnClickListener { onSearchClick(it) }

        // Notifications
        view.findViewById<ImageButton>(R.id.notificationsButton)
            .apply {
                TooltipCompat.setTooltipText(
                    this,
                    getString(R.string.notifications_button_accessibility_label)
                )
                setOnClickListener { onNotificationsClick(this, it) }
            }

        // render receives null as previousProps on the first call, which forces the avatar to
        // load.
        connect(store, this, Props.Factory::fromState) { props, previousProps ->
            render(props, previousProps)
        }
    }

    private fun onProfileClick(button: View, v: View) {
        // Read at click time, so a signed-out user (null id) gets no action.
        val userId = store.state.auth.id
        if (userId != null) {
            button.context?.openUser(userId)
        }
    }

    private fun onSearchClick(v: View) {
        context?.openSearch()
    }

    private fun onNotificationsClick(button: View, v: View) {
        eventReporter.onAnalyticsEvent("Show Notifications")
        button.context?.openNotifications()
    }

    private fun render(props: Props, previousProps: Props?) {
        // Store updates can arrive while no view exists; render then does nothing.
        val view = view ?: return

        with(view.findViewById<ImageButton>(R.id.profileButton)) {
            val isUserSignedIn = props.isSignedIn
            visibility = if (isUserSignedIn) View.VISIBLE
            else View.GONE
        }

        // Restricting this to the first render or a changed URL avoids restarting the image load
        // on every state change. cancelRequest stops an earlier load from overwriting the new
        // image.
        if (previousProps == null || props.userAvatarUrl != previousProps.userAvatarUrl) {
            AppHolder.imageLoader.cancelRequest(view.findViewById<ImageButton>(R.id.profileButton))
            // The tinted account icon serves both as the load placeholder and as the image when
            // there is no avatar URL.
            val placeholderDrawable = VectorDrawableCompat.create(
                resources,
                R.drawable.ic_account_circle_black_24dp,
                requireActivity().theme
            )?.tint(ContextCompat.getColor(requireContext(), R.color.backgroundTint))

            if (props.userAvatarUrl != null) {
                // The button's size in pixels is passed to ImageUrls.withWidth with the avatar
                // URL.
                val size = view.resources.getDimensionPixelSize(R.dimen.navigation_profile_button_size)
                AppHolder.imageLoader.load(ImageUrls.withWidth(props.userAvatarUrl, size))
                    .placeholder(placeholderDrawable!!)
                    .transform(ImageTransform())
                    .into(view.findViewById<ImageButton>(R.id.profileButton))
            } else {
                view.findViewById<ImageButton>(R.id.profileButton).setImageDrawable(placeholderDrawable)
            }
        }

        with(view.findViewById<ImageButton>(R.id.notificationsButton)) {
            visibility = if (props.isSignedIn) View.VISIBLE
            else View.GONE

            // The badge is looked up from the fragment view and is shown only when the user is
            // signed in and has unread notifications. For example, signed out with unread items
            // leaves it hidden.
            with(view.findViewById<ImageView>(R.id.notificationsBadgeImage)) {
                visibility =
                    if (props.isSignedIn && props.hasUnreadNotifications)
                        View.VISIBLE
                    else
                        View.GONE
            }
        }
    }

    /**
     * Holds only the three AppState values render reads, so render can compare the new snapshot
     * with the previous one.
     */
    private data class Props(
        val isSignedIn: Boolean,
        val userAvatarUrl: String?,
        val hasUnreadNotifications: Boolean
    ) {
        /**
         * The factory implementation for the [Props] data class.
         */
        companion object Factory {
            /**
             * Signed in means the auth id is non-null, the same test onProfileClick applies before
             * opening the user.
             */
            fun fromState(state: AppState) = Props(
                isSignedIn = state.auth.id != null,
                userAvatarUrl = state.currentUser?.image,
                hasUnreadNotifications = state.notifications.hasUnread
            )
        }
    }
}
