/*
 * Receives Firebase Cloud Messaging traffic and turns it into app actions. A "sync-to-device" data
 * message queues a form fetch and a book download. A message with a notification payload posts a
 * system notification whose tap intent carries every data entry as extras into TabbarMainActivity.
 * Token refreshes are uploaded for the current user. DeepLinkResolver later reads those extras to
 * navigate: a "category" extra takes precedence over a "url" extra, and a home URI is the
 * fallback.
 */
package com.garvira.android.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.extensions.openFeedItem
import com.garvira.android.extensions.openGroup
import com.garvira.android.extensions.openGroupFragment
import com.garvira.android.extensions.openNotifications
import com.garvira.android.extensions.openQuote
import com.garvira.android.extensions.openUser
import com.garvira.android.features.group.activities.GroupMembersFragment
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.RawResponse
import com.garvira.android.tabbar.TabbarMainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.core.AppComponent
import app.network.GarviraApiService
import app.core.AppConfig
import app.core.NotificationChannelType
import app.core.PrivacyLevel
import app.core.ServiceType
import com.garvira.android.R

class GarviraMessagingService : FirebaseMessagingService(), AppComponent {

    enum class NotificationType {

        ACTIVITY_COMMENT,
        ANNOTATION_MENTION,
        ANNOTATION_REPLY,
        COMMENT_MENTION,
        COURSE_POST,
        FOLLOWING,
        FRIEND_REQUEST,
        READING_GROUP_INVITATION,
        READING_GROUP_JOIN_REQUEST,
        REPLY_MENTION,
        SCHOOL_POST,
        UNKNOWN;

        companion object NotificationTypeParser {

            /**
             * Matching is exact and case-sensitive, so "Friend-Request", an empty string or any
             * unlisted value yields UNKNOWN.
             */
            fun parse(string: String): NotificationType {
                return when (string) {
                    "friend-request" -> FRIEND_REQUEST
                    "reading-group-invitation" -> READING_GROUP_INVITATION
                    "comment-mention" -> COMMENT_MENTION
                    "course-post" -> COURSE_POST
                    "reply-mention" -> REPLY_MENTION
                    "annotation-reply" -> ANNOTATION_REPLY
                    "activity-comment" -> ACTIVITY_COMMENT
                    "reading-group-join-request" -> READING_GROUP_JOIN_REQUEST
                    "annotation-mention" -> ANNOTATION_MENTION
                    "school-post" -> SCHOOL_POST
                    "following" -> FOLLOWING
                    else -> UNKNOWN
                }
            }
        }
    }

    // The outcome of the device token upload is ignored.
    private class DeviceTokenCallback : Callback<RawResponse> {

        override fun onResponse(call: Call<RawResponse>, response: Response<RawResponse>) {}

        override fun onFailure(call: Call<RawResponse>, t: Throwable) {}

    }

    /**
     * Resolved from Koin on every access instead of being held in a field.
     */
    private val apiClient: GarviraApiService
        get() = getKoin().get()

    override fun onCreate() {
        super.onCreate()

        // Creating the service cancels the pending "app start" timer, so that timer is not
        // reported for this process.
        eventReporter.discardTimer("app start")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Sync messages return early, so no notification is shown even if the message also has a
        // notification payload. If the "form" entry is missing, nothing is dispatched.
        if (message.data["type"] == "sync-to-device") {
            message.data["form"]?.let {
                // The same form id feeds both requests, dispatched in this order: Fetch with true,
                // then DownloadBook with false.
                store.dispatch(FormsRequests.Fetch(it, true))
                store.dispatch(SegmentationsRequests.DownloadBook(it, false))
            }

            return
        }

        message.notification?.let {
            // This return leaves onMessageReceived entirely, so a notification without a body is
            // neither shown nor followed by an unread-count refresh.
            val body = it.body ?: return

            val intent = Intent(applicationContext, TabbarMainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val bundle = Bundle()
            // Every data entry is copied as a string extra, which is how "category", "url" and the
            // id keys reach DeepLinkResolver.resolve.
            message.data.forEach { bundle.putString(it.key, it.value) }
            intent.putExtras(bundle)

            // Every notification uses request code 0 and an intent for the same component, so they
            // share one PendingIntent. FLAG_UPDATE_CURRENT then replaces its extras with the
            // newest message's data. FLAG_IMMUTABLE is only added from API 23.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            )

            val channelType = NotificationChannelType.SOCIAL

            val notification = NotificationCompat.Builder(this, channelType.getChannelId())
                .setContentTitle(getString(R.string.push_notification_title))
                .setContentText(body)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // Notification channels exist only from API 26, and the channel must exist before
            // notify or the notification is not shown there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelType.createChannel(this)
            }

            // The id is fixed, so each new notification replaces the previous one in the tray
            // instead of stacking.
            NotificationManagerCompat
                .from(this)
                .notify(ServiceType.DEFAULT.getCode(), notification)

            // The unread count is refreshed only when a user is signed in and the tabbar activity
            // exists and is at least STARTED. Otherwise it is silently skipped.
            val userId = store.state.auth.id ?: return

            val tabbarActivity = MainApplication.instance.tabbarActivity ?: return

            if (tabbarActivity.lifecycle.currentState < Lifecycle.State.STARTED) return

            store.dispatch(NotificationsRequests.FetchUnreadCount(userId))
        }
    }

    /**
     * Without a current user the new token is not uploaded.
     */
    override fun onNewToken(token: String) {
        val user = store.state.currentUser ?: return

        // The device name joins model, manufacturer and device with spaces. The token travels in
        // the argument named stripe.
        apiClient.updateUserDeviceToken(
                stripe = HTTPUser.DeviceToken(
                        device = HTTPUser.HTTPDevice(
                                name = "${Build.MODEL} ${Build.MANUFACTURER} ${Build.DEVICE}",
                                token = token
                        )
                ),
                id = user.id
        ).enqueue(DeviceTokenCallback())
    }

    companion object DeepLinkResolver : AppComponent {

        /**
         * Navigates the activity as a side effect and returns a URI naming the destination. A
         * non-null "category" is always handled alone, even when it fails and a "url" is present,
         * because the url branch is an else-if.
         */
        fun resolve(activity: Activity, extras: Bundle): Uri {
            val type = extras.getString("category")
            val urlString = extras.getString("url")

            val url = urlString?.let {
                Uri.parse(it)
            }

            // A missing id extra, or an UNKNOWN type, leaves this block without returning and ends
            // at the fallback home URI.
            if (type != null) {
                val deepLinkScheme = activity.getString(R.string.scheme)

                when (NotificationType.parse(type)) {
                    NotificationType.ACTIVITY_COMMENT,
                    NotificationType.ANNOTATION_REPLY,
                    NotificationType.REPLY_MENTION,
                    NotificationType.ANNOTATION_MENTION,
                    NotificationType.COMMENT_MENTION -> {
                        val activityId = extras.getString("activity")
                        if (activityId != null) {
                            activity.openFeedItem(activityId)

                            return Uri.parse("$deepLinkScheme://feedItem/$activityId")
                        }
                    }
                    NotificationType.FOLLOWING,
                    NotificationType.FRIEND_REQUEST -> {
                        val userId = extras.getString("user")
                        if (userId != null) {
                            activity.openUser(userId)

                            return Uri.parse("$deepLinkScheme://user/$userId")
                        }
                    }
                    NotificationType.READING_GROUP_INVITATION,
                    NotificationType.READING_GROUP_JOIN_REQUEST -> {
                        val groupId = extras.getString("reading_group")
                        if (groupId != null) {
                            // Both group notification kinds open the members screen on its REQUEST
                            // tab.
                            activity.openGroupFragment(
                                groupId,
                                GroupMembersFragment.GroupMembersTab.REQUEST
                            )

                            // This URI always uses the "garvira" scheme, whatever the scheme
                            // resource holds.
                            return Uri.parse("garvira://group/$groupId")
                        }
                    }
                    NotificationType.COURSE_POST,
                    NotificationType.SCHOOL_POST -> {
                        // These types need no id and always return here.
                        activity.openNotifications()

                        return Uri.parse("$deepLinkScheme://notifications")
                    }
                    NotificationType.UNKNOWN -> {
                        // Logs the raw category, then falls through to the fallback home URI.
                        eventReporter.logInfo("unsupported push notification type", metadata = mapOf("category" to type))
                    }
                }
            }
            else if (url != null) {
                val resolvedUrl = url
                val uid = url.lastPathSegment
                val homeTab: HomeTab

                // The host is matched exactly. Any other host returns the URL unchanged with no
                // navigation.
                when (url.host) {
                    "home" -> homeTab = HomeTab.NEWS
                    "reader" -> {
                        uid ?: return resolvedUrl
                        ReaderActivity.open(activity, uid)
                        return resolvedUrl
                    }
                    "statistics" -> homeTab = HomeTab.MY_STATS
                    "user" -> {
                        uid ?: return resolvedUrl
                        activity.openUser(uid)
                        return resolvedUrl
                    }
                    "group" -> {
                        uid ?: return resolvedUrl
                        activity.openGroup(uid)
                        return resolvedUrl
                    }
                    "quote" -> {
                        uid ?: return resolvedUrl
                        activity.openQuote(QuoteFragment.QuoteMode.Feed, uid, readingContext = null)
                        return resolvedUrl
                    }
                    else -> return resolvedUrl
                }

                // Reached only for the "home" and "statistics" hosts, the two cases that assign
                // homeTab.
                activity.navigateToHomeTab(homeTab)

                return resolvedUrl
            }

            // The fallback scheme follows the product, "gloseed" for education and "garvira"
            // otherwise.
            return if (AppConfig.educationProduct == PrivacyLevel.EDUCATION) {
                Uri.parse("gloseed://home")
            }
            else {
                Uri.parse("garvira://home")
            }
        }
    }
}
