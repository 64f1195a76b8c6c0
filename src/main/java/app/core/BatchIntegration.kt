/*
 * Bridges the app to the Batch push SDK. initialize configures Batch, hooks the activity lifecycle
 * and subscribes to the store, so each mapped Props value rewrites the Batch user profile. start
 * and attach switch in-app message do-not-disturb on and off. The intent methods pass opened
 * notifications to BatchNotificationTracker, which logs a Firebase open event carrying the
 * notification's utm source. trackEvent translates a fixed set of analytics action names into
 * Batch events, and every entry point except trackEvent returns early on test builds.
 */
package app.core

import analytics.Action
import analytics.AnalyticsTracker
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.batch.android.Batch
import com.batch.android.BatchActivityLifecycleHelper
import com.batch.android.BatchEventData
import com.batch.android.BatchPushPayload
import com.batch.android.BatchUserDataEditor
import com.batch.android.Config
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.google.firebase.analytics.FirebaseAnalytics
import org.rekotlin.StoreType
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import secure.SecureCode
import app.core.FlavorCodes as Flavor

internal class BatchIntegration internal constructor(
    private val trackingIdProvider: TrackingIdStore
) : TrackingService, KoinComponent {
    /**
     * Resolved from Koin on each access through the getter rather than held in a field.
     */
    private val eventReporter: AnalyticsTracker
        get() = get()
    private val store: StoreType<AppState>
        get() = get()

    /**
     * Stays null until initialize runs on a non-test build, and the intent handlers use safe
     * calls, so they do nothing before then.
     */
    private var notificationTracker: BatchNotificationTracker? = null

    override fun initialize(application: Application, owner: LifecycleOwner) {
        if (AppConfig.isTestBuild) return
        notificationTracker = BatchNotificationTracker(application)
        // The Batch key comes from the decoded flavor code, and checkNotNull throws
        // IllegalStateException when decoding yields null, which stops initialization before any
        // other Batch setup.
        Batch.setConfig(Config(checkNotNull(SecureCode.decode(Flavor.codeTen))))
        Batch.Push.setSmallIconResourceId(R.mipmap.notification_icon)
        application.registerActivityLifecycleCallbacks(BatchActivityLifecycleHelper())
        // Each rendered Props value is pushed to Batch through syncBatchUser, so the Batch
        // identity follows sign-in and sign-out in the store.
        store.connect(
            owner,
            mapStateToProps = { Props.create(it, trackingIdProvider) },
            render = { props, _ -> syncBatchUser(props) }
        )
    }

    internal data class Props(
        internal val batchId: String,
        internal val username: String?,
        internal val firstName: String?,
        internal val accountType: AccountType?,
        internal val hasReadingGoal: Boolean
    ) {
        /**
         * An auth id of 42 yields the app-prefixed id ending in "-42", and with no auth id the id
         * is "batch-" plus the device tracking id. hasReadingGoal is true only when the current
         * user has a page-count objective.
         */
        internal companion object {
            // Signed-out users are identified by the device tracking id
            internal fun create(state: AppState, trackingIdProvider: TrackingIdStore) = Props(
                batchId = state.auth.id?.let { "garvira-$it" } ?: ("batch-" + trackingIdProvider.trackingId),
                username = state.currentUser?.username,
                firstName = state.currentUser?.name?.first,
                accountType = state.currentUser?.accountType,
                hasReadingGoal = state.currentUser?.readingObjectives?.pageCount != null
            )
        }
    }

    /**
     * While do-not-disturb is on, Batch holds in-app messages instead of showing them, until
     * attach turns it off.
     */
    override fun start() {
        if (AppConfig.isTestBuild) return
        Batch.Messaging.setDoNotDisturbEnabled(true)
    }

    override fun attach(context: Context) {
        if (AppConfig.isTestBuild) return
        Batch.Messaging.setDoNotDisturbEnabled(false)
        // do-not-disturb is turned off first, then any message held while start was in effect is
        // popped and shown in this context.
        Batch.Messaging.popPendingMessage()?.let { Batch.Messaging.show(context, it) }
    }

    override fun handleIntent(intent: Intent?) {
        if (AppConfig.isTestBuild) return
        notificationTracker?.handleIntent(intent)
    }

    override fun onActivityIntent(activity: Activity, intent: Intent?) {
        if (AppConfig.isTestBuild) return
        // The SDK receives the new intent first, then the tracker reads its push payload.
        Batch.onNewIntent(activity, intent)
        notificationTracker?.handleIntent(intent)
    }

    override fun trackEvent(analyticsEvent: Action) {
        val metadata = analyticsEvent.metadata ?: emptyMap()
        // Names that map to a string here are sent as plain events by the last line. Branches that
        // send a labelled event return early, and unknown names are dropped without tracking.
        val eventCode = when (analyticsEvent.name) {
            "Leave Reader" -> "leave_reader"
            "Open Reader" -> {
                val data = BatchEventData()
                val bisacCodes = metadata["book_bisac"]?.toString()
                metadata["form"]?.let { data.put("book_id", it.toString()) }
                (metadata["book_authors"] as? List<*>)?.firstOrNull()
                    ?.let { data.put("book_author", it.toString()) }
                (metadata["book_clil"] as? List<*>)?.firstOrNull()
                    ?.let { data.put("book_clil", it.toString()) }
                // Each of these keys is copied as a string when present, and absent keys are left
                // unset.
                listOf("book_isbn", "book_language", "book_title").forEach { key ->
                    metadata[key]?.let { data.put(key, it.toString()) }
                }
                (metadata["book_bisac"] as? List<*>)
                    ?.take(10)
                    ?.forEach { data.addTag(it.toString()) }

                // The event carries the data built above, including tags from at most the first
                // ten book_bisac entries.
                Batch.User.trackEvent("open_reader", bisacCodes, data)
                return
            }
            "Signed In" -> {
                val method = metadata["provider"]?.toString()
                Batch.User.trackEvent("signed_in", method)
                return
            }
            "Signed Up" -> {
                // The kind label is uppercased, so "email" is sent as "EMAIL".
                val kind = metadata["kind"]?.toString()?.uppercase()
                Batch.User.trackEvent("signed_up", kind)
                return
            }
            "Show Reading Goal Selector" -> "show_reading_goal_selector"
            "Reading Goal Achieved" -> "reading_goal_achieved"
            "Edit Reading Goal" -> {
                val goal = metadata["goal"]?.toString()
                Batch.User.trackEvent("edit_reading_goal", goal)
                return
            }
            else -> return
        }
        Batch.User.trackEvent(eventCode)
    }

    private fun syncBatchUser(props: Props) {
        // The identifier and attributes are applied to one editor and committed together by save.
        // A null username, first name or account type removes that attribute instead of leaving an
        // old value.
        val data = Batch.User.editor()
            .setIdentifier(props.batchId)
        props.username.also { data.setAttributeOrRemove("username", it) }
        props.firstName.also { data.setAttributeOrRemove("firstname", it) }
        data.setAttributeOrRemove("account_type", props.accountType?.name)
        data.setAttribute("reading_goal", props.hasReadingGoal)
            .save()
        eventReporter.logInfo(
            eventName = "register batch",
            metadata = mapOf("batch_id" to props.batchId)
        )
    }

    private fun BatchUserDataEditor.setAttributeOrRemove(key: String, value: String?) {
        // also returns the non-null value, so the elvis branch runs only when value is null.
        value?.also { setAttribute(key, value) } ?: removeAttribute(key)
    }

    /**
     * Pulls a traffic source out of an opened Batch notification intent and reports it to
     * Firebase.
     */
    private class BatchNotificationTracker(private val context: Context) : AppComponent {
        fun handleIntent(intent: Intent?) {
            intent?.let {
                try {
                    val bundle = it.getBundleExtra("batchPushPayload")
                    if (bundle != null) {
                        // A utm_source in the payload bundle wins, and the deeplink is parsed only
                        // when it is absent.
                        val source = bundle.getString("utm_source")
                        if (source != null) {
                            trackNotificationOpen(source)
                            return
                        }

                        // Payloads that fail to parse are ignored silently, while any other
                        // throwable reaches the outer catch and is logged.
                        try {
                            BatchPushPayload.payloadFromReceiverExtras(bundle)
                                .deeplink
                                .let(::handleDeeplink)
                        } catch (ignore: BatchPushPayload.ParsingException) {
                        }
                    }
                } catch (t: Throwable) {
                    eventReporter.logError("batch firebase intent error", exception = t)
                }
            }
        }

        private fun handleDeeplink(deeplink: String) {
            val deeplinkUri = Uri.parse(deeplink)
            val utmSource = deeplinkUri.getQueryParameter("utm_source")
            // The query parameter is preferred, then the fragment is checked. A fragment of
            // utm_source=news reports "news", while a bare "utm_source=" fragment of exactly 11
            // characters reports nothing.
            when {
                !utmSource.isNullOrEmpty() -> trackNotificationOpen(utmSource)
                else -> deeplinkUri.fragment?.let { fragment ->
                    if (fragment.length > 11 && fragment.startsWith("utm_source=")) {
                        fragment.substring(11).let(::trackNotificationOpen)
                    }
                }
            }
        }

        private fun trackNotificationOpen(source: String) {
            // Logs batch_notification_open with the source under the "source" bundle key.
            FirebaseAnalytics.getInstance(context)
                .logEvent("batch_notification_open", Bundle().apply { putString("source", source) })
        }
    }
}
