/*
 * Defines the feedback actions dispatched through the rekotlin store to show dialogs, toasts and
 * snackbars and to file content reports. Most dialog actions extend ShowDialog, whose
 * buildDialogFragment returns a fragment configured through an arguments Bundle, or null when
 * nothing should be shown. ShowSnackbar and ApiReport are async actions that run against the
 * current AppState. ShowSnackbar reads the current activity from that state. After a successful
 * report call, ApiReport dispatches a ShowSnackbar that thanks the user. Report targets are stored
 * in the Bundle as a JSON string and read back through a discriminated type adapter. Two singleton
 * actions keep mutable state across dispatches to throttle update prompts.
 */
package com.garvira.android.flux.actions

import analytics.Action as AnalyticsEvent
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.garvira.android.R
import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.getLayoutInflater
import com.garvira.android.extensions.setAccountType
import com.garvira.android.flux.requests.AsyncAction
import com.garvira.android.flux.requests.DragonstoneRequest
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Report
import com.garvira.android.models.ReportReason
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import app.core.AppComponent
import app.core.FeedbackController
import java.util.Date
import java.util.concurrent.TimeUnit
import app.network.messageFor
import app.network.ApiException
import app.network.GarviraApiService
import okhttp3.Headers
import retrofit2.Call
import retrofit2.HttpException
import org.rekotlin.Action

/**
 * Sealed so every feedback action is declared in this file, and a `when` over the hierarchy can be
 * exhaustive.
 */
sealed class FeedbackAction : Action {
    /**
     * The optional creator lets a caller supply an ad hoc fragment without declaring a subclass;
     * subclasses override buildDialogFragment instead.
     */
    open class ShowDialog(private val dialogFragmentCreator: (() -> DialogFragment)? = null) : FeedbackAction() {
        /**
         * With no creator and no override, this returns null, so the action builds no fragment.
         */
        open fun buildDialogFragment(): DialogFragment? {
            return dialogFragmentCreator?.invoke()
        }

        /**
         * Subclasses supply only the dialog content through setupAlertDialog; cancel behaviour is
         * wired here from the two overridable flags.
         */
        abstract class DialogFragment : FeedbackController.FeedbackDialogFragment(), AppComponent {
            protected open val cancelable = false
            protected open val allowsBack = true

            /**
             * Final so no subclass can skip applying the cancelable flag to both the builder and
             * the created dialog.
             */
            final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                val builder = AlertDialog.Builder(requireContext()).apply {
                    setCancelable(cancelable)
                    setupAlertDialog(this)
                }

                return builder.create().apply {
                    // Mirrors the builder flag, so a non-cancelable dialog also ignores taps
                    // outside it.
                    setCanceledOnTouchOutside(cancelable)
                }
            }

            abstract fun setupAlertDialog(builder: AlertDialog.Builder)

            override fun onStart() {
                super.onStart()
                // The key listener returns true only for KEYCODE_BACK, which consumes that key;
                // every other key returns false and keeps its default handling. It is set in
                // onStart because the dialog exists by then.
                if (!allowsBack) {
                    dialog?.setOnKeyListener { _, keyCode, _ ->
                        keyCode == KeyEvent.KEYCODE_BACK
                    }
                }
            }
        }
    }

    class ShowAuthFailureDialog(
        private val error: Throwable
    ) : ShowDialog() {
        /**
         * Arguments depend on the error type: an HttpException adds its status code, an
         * ApiException adds a localized message and an optional extra. A throwable that matches
         * neither yields an empty bundle.
         */
        override fun buildDialogFragment(): DialogFragment? {
            val dialogFragment = AuthFailureDialogFragment()

            val args = Bundle().apply {
                if (error is HttpException) {
                    putInt(KEY_STATUS_CODE, error.code())
                }
                if (error is ApiException) {
                    putString(KEY_USER_MESSAGE, error.messageFor(getAppContext()))
                    // When the extras map has no entry for this key, nothing is stored, so the
                    // reader sees the key as absent rather than as an empty string.
                    error.extras[KEY_CREDENTIALS_VALID_IN_PRODUCT]?.let { credentialsValidInProduct ->
                        putString(KEY_CREDENTIALS_VALID_IN_PRODUCT, credentialsValidInProduct)
                    }
                }
            }
            dialogFragment.arguments = args
            return dialogFragment
        }

        /**
         * Private because this action is the only writer of these keys.
         */
        private companion object {
            const val KEY_CREDENTIALS_VALID_IN_PRODUCT = "credentials_valid_in_product"
            const val KEY_STATUS_CODE = "status_code"
            const val KEY_USER_MESSAGE = "user_message"
        }
    }

    /**
     * A singleton action, but each call still returns a new fragment instance.
     */
    object ShowContactUsDialog : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment {
            return ContactUsDialogFragment()
        }
    }

    /**
     * Extends FeedbackAction directly, not ShowDialog, so it carries no fragment builder and its
     * handling lies outside this hierarchy.
     */
    object ShowRateUsDialog : FeedbackAction()

    class ShowEndAudioBookSampleDialog(
        val formId: String
    ) : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment {
            val dialogFragment = EndAudioBookSampleDialogFragment()
            val args = bundleOf(
                "form_id" to formId
            )
            dialogFragment.arguments = args
            return dialogFragment
        }
    }

    class ShowEndAudioBookDialog(
        val formId: String
    ) : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment {
            val dialogFragment = EndAudioBookDialogFragment()
            val args = bundleOf(
                "form_id" to formId
            )
            dialogFragment.arguments = args
            return dialogFragment
        }
    }

    class ShowRemoveBookConfirmationDialog(
        private val formId: String,
        private val groupId: String? = null,
        private val courseId: String? = null
    ) : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment {
            val dialogFragment = RemoveBookConfirmationDialogFragment()
            // A null groupId or courseId is still written under its key, with a null value.
            val args = Bundle().apply {
                putString("form_id", formId)
                putString("group_id", groupId)
                putString("course_id", courseId)
            }
            dialogFragment.arguments = args
            return dialogFragment
        }
    }

    data class ShowDeleteReviewConfirmationDialog(
        private val bookId: String,
        private val reviewId: String,
        private val userId: String,
        private val showToast: Boolean = false,
        private val finishOnConfirm: Boolean = false
    ) : ShowDialog() {
        /**
         * As a data class, two instances with the same ids and flags compare equal.
         */
        override fun buildDialogFragment(): DialogFragment {
            val dialogFragment = DeleteReviewConfirmationDialogFragment()
            val args = Bundle().apply {
                putString("book_id", bookId)
                putString("review_id", reviewId)
                putString("user_id", userId)
                putBoolean("show_toast", showToast)
                putBoolean("finish_on_confirm", finishOnConfirm)
            }
            dialogFragment.arguments = args
            return dialogFragment
        }
    }

    object ShowRecommendedUpdateDialog : ShowDialog() {
        /**
         * Shared by every dispatch for the life of the process, because this is an object.
         */
        private var lastShowDate: Date? = null

        override fun buildDialogFragment(): DialogFragment? {
            val currentDate = Date()

            // A null lastShowDate makes let return null, and `null == true` is false, so the first
            // call always shows. Example: shown at 10:00; a call at 09:00 next day differs by 23h,
            // which is under DELAY_MS, so it returns null. At 10:00 next day the difference equals
            // 24h, which is not under DELAY_MS, so the dialog shows again.
            val didShowTooRecently = lastShowDate?.let {
                currentDate.time - it.time < DELAY_MS
            } == true

            return if (didShowTooRecently) {
                null
            } else {
                // Updated only when a fragment is returned, so suppressed calls do not push the
                // one-day window forward.
                lastShowDate = currentDate
                RecommendedUpdateDialogFragment()
            }
        }

        /**
         * 86,400,000 ms. It is initialized with the object, before any call to
         * buildDialogFragment, even though it is declared below that method.
         */
        private val DELAY_MS = TimeUnit.DAYS.toMillis(1L)
    }

    object ShowForcedUpdateDialog : ShowDialog() {
        /**
         * Set once and never reset here, so the forced update dialog is built at most once per
         * process.
         */
        private var didShow = false

        override fun buildDialogFragment() : DialogFragment? {
            return if (didShow) {
                null
            } else {
                didShow = true
                ForcedUpdateDialogFragment()
            }
        }
    }

    class ShowSubscriptionExpiredDialog(
        private val accountType: AccountType?
    ) : ShowDialog(), AppComponent {
        override fun buildDialogFragment(): DialogFragment {
            val dialogFragment = SubscriptionExpiredDialogFragment()
            val args = Bundle().apply {
                // Writes the possibly null account type into the arguments through the shared
                // extension, which fixes the key the fragment reads.
                setAccountType(this, accountType)
            }
            dialogFragment.arguments = args
            return dialogFragment
        }
    }

    /**
     * Both text sources are optional; a textResId of 0 means no resource was given.
     */
    data class ShowToast(
        val text: CharSequence? = null,
        @StringRes val textResId: Int = 0,
        val duration: Int = Toast.LENGTH_SHORT
    ) : FeedbackAction()
    class ShowTokenRevokedToast : FeedbackAction()

    class ShowDownloadOnWifiOnlyDialog : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment {
            return DownloadOnWifiOnlyDialogFragment()
        }
    }

    data class ShowUploadArticleDialog(
        private val url: String
    ) : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment {
            return UploadArticleDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("url", url)
                }
            }
        }
    }

    class ShowMissingGoogleClassroomScopesDialog : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment {
            return MissingGoogleClassroomScopesDialogFragment()
        }
    }

    class ShowMissingMicrosoftClassroomScopesDialog : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment {
            return MissingMicrosoftClassroomScopesDialogFragment()
        }
    }

    /**
     * The flag defaults to false when the caller does not pass it.
     */
    class ShowDailyReadingProgramSuccessDialog(
        val isFromYesterday: Boolean = false
    ) : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment? {
            return DailyReadingProgramSuccessDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(IS_FROM_YESTERDAY, isFromYesterday)
                }
            }
        }

        /**
         * Public, so the reading side can use the same key constant.
         */
        companion object {
            const val IS_FROM_YESTERDAY = "is_from_yesterday"
        }
    }

    class ShowUploadingDialog : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment {
            return UploadingDialogFragment()
        }
    }

    class AskForPermissionDialog(
        @StringRes private val titleResId: Int,
        @StringRes private val messageResId: Int,
        @DrawableRes private val iconResId: Int,
        private val permissions: Array<out String>,
        private val requestCode: Int,
        private val fragmentId: Int? = null
    ) : ShowDialog() {

        override fun buildDialogFragment(): DialogFragment {
            val dialogFragment = AskForPermissionDialogFragment()
            val args = Bundle().apply {
                putInt(TITLE_KEY, titleResId)
                putInt(MESSAGE_KEY, messageResId)
                putInt(ICON_KEY, iconResId)
                // The fragment id is written only when given, so the reader sees the key as
                // missing rather than as a sentinel value.
                fragmentId?.let {
                    putInt(FRAGMENT_ID_KEY, it)
                }
                putStringArray(PERMISSION_KEY, permissions)
                putInt(REQUEST_CODE_KEY, requestCode)
            }
            dialogFragment.arguments = args
            return dialogFragment
        }

        companion object {
            const val TITLE_KEY = "title_res_id"
            const val MESSAGE_KEY = "message_res_id"
            const val ICON_KEY = "icon_res_id"
            const val FRAGMENT_ID_KEY = "fragment_id"
            const val PERMISSION_KEY = "permission_key"
            const val REQUEST_CODE_KEY = "request_code_key"
        }
    }

    class ShowSnackbar(
        @StringRes private val textResId: Int = 0,
        private val text: CharSequence? = null,
        private val duration: Duration? = null,
        @StringRes private val actionTextResId: Int = 0,
        private val actionText: CharSequence? = null,
        private val onActionClicked: ((Context) -> Unit)? = null,
        private val snackbarCallback: Snackbar.Callback? = null
    ) : AsyncAction<Unit>() {
        /**
         * Fails with IllegalStateException when there is no current activity, or when neither a
         * content view nor a decor view is found.
         */
        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<Unit> {
            val activity = state.ui.currentActivity

            if (activity != null) {
                // Prefers the activity's content view as the snackbar parent and falls back to the
                // window's decor view.
                val rootView = activity.findViewById<View>(android.R.id.content)
                    ?: activity.window?.decorView

                if (rootView != null) {
                    // A non-zero textResId wins over text. With neither given, the snackbar shows
                    // an empty message.
                    val message = if (textResId != 0) {
                        activity.getString(textResId)
                    } else {
                        text ?: ""
                    }
                    val snackbar = Snackbar.make(
                        rootView,
                        message,
                        duration?.let { it.length }
                            ?: if (onActionClicked != null) {
                                BaseTransientBottomBar.LENGTH_LONG
                            } else {
                                BaseTransientBottomBar.LENGTH_SHORT
                            }
                    )

                    // The action button is added only when there is a click handler; its label
                    // follows the same resource-first rule as the message.
                    if (onActionClicked != null) {
                        val actionTextString = if (actionTextResId != 0) {
                            activity.getString(actionTextResId)
                        } else {
                            actionText ?: ""
                        }
                        snackbar.setAction(actionTextString) {
                            // The handler receives the activity captured when run started.
                            onActionClicked?.invoke(activity)
                        }
                    }

                    val anchorView = getAnchorView(rootView)
                    if (anchorView != null) {
                        snackbar.anchorView = anchorView
                    }

                    // Registers the caller's callback, if any, before show, so it sees the show
                    // and dismiss events.
                    snackbarCallback?.let(snackbar::addCallback)

                    // Lets long messages wrap to five lines.
                    snackbar.view.findViewById<TextView>(
                        R.id.snackbar_text
                    ).maxLines = 5
                    snackbar.show()
                    return Result.success(Unit)

                } else {
                    return Result.failure(IllegalStateException())
                }
            } else {
                return Result.failure(IllegalStateException())
            }
        }

        // The snackbar is anchored above this view when the current screen has one.
        private fun getAnchorView(rootView: View): View? {
            return rootView.findViewById<View?>(R.id.snackbarAnchorView)
        }

        /**
         * Wraps the Snackbar length constants. Custom passes its value straight to Snackbar.make,
         * which reads a positive length as milliseconds.
         */
        sealed class Duration(val length: Int) {
            object Short : Duration(BaseTransientBottomBar.LENGTH_SHORT)
            object Long : Duration(BaseTransientBottomBar.LENGTH_LONG)
            object Indefinite : Duration(BaseTransientBottomBar.LENGTH_INDEFINITE)
            class Custom(millis: Int) : Duration(millis)
        }
    }

    class ShowReportContentDialog(
        private val target: Target
    ) : ShowDialog() {
        override fun buildDialogFragment(): DialogFragment {
            return ReportContentDialogFragment().apply {
                arguments = Bundle().apply {
                    // Gson routes Target through Adapter because of the class annotation, so the
                    // JSON carries the type discriminator.
                    putString("target", Gson().toJson(target))
                }
            }
        }

        @JsonAdapter(Target.Adapter::class)
        sealed class Target(val type: String) {
            data class FeedItem(val feedItemId: String) : Target("activity")
            data class Comment(val activityId: String, val commentId: String) : Target("comment")
            data class Review(val reviewId: String) : Target("review")
            data class Annotation(val annotationId: String) : Target("annotation")
            data class Reply(val annotationId: String, val replyId: String) : Target("reply")
            data class ReadAloudReply(val readAloudId: String, val readAloudReplyId: String) : Target("readaloudreply")

            companion object Adapter : DiscriminatedTypeAdapter<Target>() {
                /**
                 * Maps each discriminator string to its subclass. An unknown or missing type
                 * throws IllegalStateException, so every new Target subclass needs its own case
                 * here.
                 */
                override fun readObject(jsonObject: JsonObject, type: String): Target {
                    return when (type) {
                        "activity" -> Gson().fromJson(jsonObject, Target.FeedItem::class.java)
                        "comment" -> Gson().fromJson(jsonObject, Target.Comment::class.java)
                        "review" -> Gson().fromJson(jsonObject, Target.Review::class.java)
                        "annotation" -> Gson().fromJson(jsonObject, Target.Annotation::class.java)
                        "reply" -> Gson().fromJson(jsonObject, Target.Reply::class.java)
                        "readaloudreply" -> Gson().fromJson(jsonObject, Target.ReadAloudReply::class.java)
                        else -> throw IllegalStateException()
                    }
                }
            }
        }

        class DropdownAdapter : BaseAdapter() {
            /**
             * Reasons are listed in enum declaration order; a position is both the index into
             * items and the item id.
             */
            val items = ReportReason.values()

            override fun getCount(): Int {
                return items.size
            }

            override fun getItem(position: Int): Any {
                return items[position]
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            /**
             * Only the top text view is filled, from the reason's string resource.
             */
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val context = parent.context
                val view = context.getLayoutInflater().inflate(R.layout.two_line_report_item, parent, false)
                view.findViewById<TextView>(R.id.topTextView).setText(items[position].textResId)
                return view
            }
        }

        /**
         * Posts a report for one target with a body-less response, records an analytics event, and
         * thanks the user on success.
         */
        class ApiReport(
            private val toReport: Target,
            private val report: Report
        ) : DragonstoneRequest<Void>(), ReportedAction {
            /**
             * For targets that carry two ids, the inner id is reported. Example:
             * Comment(activityId "a1", commentId "c9") gives metadata type="comment",
             * comment="c9", and reason from the report.
             */
            override fun analyticsEvent(state: AppState): AnalyticsEvent {
                val type = toReport.type
                val id = when (toReport) {
                    is Target.Annotation -> toReport.annotationId
                    is Target.Comment -> toReport.commentId
                    is Target.FeedItem -> toReport.feedItemId
                    is Target.Review -> toReport.reviewId
                    is Target.Reply -> toReport.replyId
                    is Target.ReadAloudReply -> toReport.readAloudReplyId
                }

                val metadata = mapOf(
                    "type" to type,
                    type to id,
                    "reason" to report.reason
                )

                return AnalyticsEvent.MetadataAction("UGC Report", metadata)
            }

            override fun buildRequestCall(client: GarviraApiService): Call<Void> {
                // This when and the one in analyticsEvent have no else branch, so a new Target
                // subclass will not compile until both handle it. The string when in Adapter has
                // an else and will not flag it.
                return when (toReport) {
                    is Target.Annotation -> {
                        client.reportAnnotation(toReport.annotationId, report)
                    }
                    is Target.FeedItem -> {
                        client.reportActivity(toReport.feedItemId, report)
                    }
                    is Target.Review -> {
                        client.reportReview(toReport.reviewId, report)
                    }
                    is Target.Comment -> {
                        client.reportActivityComment(toReport.activityId, toReport.commentId, report)
                    }
                    is Target.Reply -> {
                        client.reportAnnotationReply(toReport.annotationId, toReport.replyId, report)
                    }
                    is Target.ReadAloudReply -> {
                        client.reportReadAloudReply(toReport.readAloudId, toReport.readAloudReplyId, report)
                    }
                }
            }

            /**
             * Runs the base success handling first, then dispatches the thank-you snackbar through
             * the same store.
             */
            override fun onSuccess(headers: Headers) {
                super.onSuccess(headers)
                dispatch(ShowSnackbar(textResId = R.string.thank_you_for_reporting))
            }
        }
    }
}
