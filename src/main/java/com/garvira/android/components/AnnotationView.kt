/*
 * Shows one annotation: its author link and avatar, its text or audio content, a timestamp, a
 * privacy indicator, a reply list and an options menu. It works either as a standalone FrameLayout
 * or as an Epoxy row model, and both use the same private companion binder. That binder runs in a
 * fixed sequence: init wires labels once after inflation, bind applies the DisplayMode from Data,
 * update renders Props built from AppState against the previous Props so unchanged parts are
 * skipped, and clear detaches listeners, image loads and pending handler posts. User actions leave
 * in two ways: privacy, edit, report and transcript go as store dispatches, while reply and delete
 * go through the callbacks held on Data.
 */
package com.garvira.android.components

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.findFragmentActivity
import com.garvira.android.extensions.isLocalId
import com.garvira.android.extensions.openQuote
import com.garvira.android.extensions.openUserProfile
import com.garvira.android.extensions.setMenuItemsVisibility
import com.garvira.android.extensions.toRichText
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Acl
import com.garvira.android.models.Annotation
import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserReport
import com.garvira.android.ui.TextInputDialog
import com.garvira.android.ui.base.StoreEpoxyModel
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.WeakHashMap
import app.core.AppComponent
import app.core.RichTextHelper
import app.core.AppHolder.imageLoader
import app.image.ImageUrls as ImageUrlBuilder
import app.markup.render as formatRichText
import kotlinx.android.synthetic.main.t.view.*

class AnnotationView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    // Identifies a row by annotation id, session, optional report and mode. The callbacks are
    // mutable properties outside the constructor, so equals, hashCode and toString ignore them.
    class Data(
            val annotationId: String,
            val sessionId: String?,
            val userReport: UserReport? = null,
            val mode: DisplayMode
    ) {
        /**
         * Read at click time by onReplyClick, so it can be assigned after binding. Null makes the
         * reply button do nothing.
         */
        var onReply: (() -> Unit)? = null
        /**
         * Only handed to the reply list controller, and only in FULL mode. This class never
         * invokes it directly.
         */
        var onEdit: ((String) -> Unit)? = null
        /**
         * Invoked only from the positive button of the delete confirmation dialog.
         */
        var onDeleteConfirmed: (() -> Unit)? = null

        /**
         * Compares the four constructor values only, so two Data that differ only in their lambdas
         * are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Data) return false

            if (annotationId != other.annotationId) return false
            if (sessionId != other.sessionId) return false
            if (userReport != other.userReport) return false
            if (mode != other.mode) return false

            return true
        }

        /**
         * Combines hashes with the 31 multiplier. A null sessionId or userReport contributes 0,
         * which keeps it consistent with equals.
         */
        override fun hashCode(): Int {
            var result = annotationId.hashCode()
            result = 31 * result + (sessionId?.hashCode() ?: 0)
            result = 31 * result + (userReport?.hashCode() ?: 0)
            result = 31 * result + mode.hashCode()
            return result
        }

        override fun toString(): String {
            return "Data(annotationId=$annotationId, sessionId=$sessionId, userReport=$userReport, mode=$mode)"
        }
    }
    // An Epoxy row that drives the same binder as the standalone view, with Props supplied by
    // StoreEpoxyModel.
    class AnnotationItemComponent(
        owner: LifecycleOwner,
        override val data: Data
    ) : StoreEpoxyModel<Props>(owner, R.layout.t) {

        /**
         * Used for transcript retry posts from this row. unbind empties it, so no retry outlives
         * the binding.
         */
        private val handler = Handler()

        init {
            // The id is a fixed prefix plus Data.toString, so models with equal Data share an id.
            id("AnnotationItem", data.toString())
        }

        /**
         * Recomputed from AppState on store updates, and render receives the result together with
         * the previous Props.
         */
        override fun mapStateToProps(state: AppState) = Props.create(state, data)

        override fun bind(view: View) {
            super.bind(view)

            AnnotationViewBinder.bind(view, data)

            // Every bind dispatches both fetches, so a recycled row requests the annotation and
            // its replies again.
            store.dispatch(AnnotationsRequests.Fetch(data.annotationId))
            store.dispatch(AnnotationsRequests.FetchAnnotationReplies(data.annotationId))
        }

        override fun onViewInflated(view: View) {
            super.onViewInflated(view)

            // Runs once per inflated view. The labels do not depend on Data.
            AnnotationViewBinder.init(view)
        }

        override fun render(props: Props, prev: Props?, view: View) {
            // Passing prev lets the binder skip unchanged avatar, content, timestamp and reply
            // updates.
            AnnotationViewBinder.update(view, props, prev, data, owner, handler)
        }

        override fun unbind(view: View) {
            // Cancels the image load, drops listeners and removes pending transcript retries
            // before the base unbind runs.
            AnnotationViewBinder.clear(view, handler)
            super.unbind(view)
        }
    }

    // FULL shows author details, privacy and replies. SUMMARY hides those and makes the whole row
    // open the quote. SHORT also hides the timestamp and menu.
    enum class DisplayMode {FULL, SUMMARY, SHORT}

    // A data class, so `props != prev` checks in the binder compare field by field.
    data class Props(
            val annotation: Annotation?,
            val replies: List<AnnotationReply>?,
            val privacyIndicatorProps: PrivacyIndicator.Props?,
            val isOffline: Boolean,
            val isArchived: Boolean
    ) {
        companion object {
            /**
             * The annotation and replies are null until present in state. isArchived is true only
             * when a course is found for the acl's courseId and is archived; with no acl or no
             * course it is false.
             */
            fun create(state: AppState, data: Data): Props {
                val annotation = state.annotations.annotations[data.annotationId]
                val replies = state.annotations.replies[data.annotationId]
                val privacyIndicatorProps = PrivacyIndicator.Props.create(state, annotation?.acl)
                val isOffline = state.ui.isOffline
                val course = state.courses.courses[annotation?.acl?.courseId]
                val isArchived = course?.archived == true
                return Props(annotation, replies, privacyIndicatorProps, isOffline, isArchived)
            }
        }
    }

    // Holds no per-view state apart from pendingLayoutListeners. The store it dispatches to is
    // reached through this object.
    private companion object AnnotationViewBinder : AppComponent {

        /**
         * Maps each avatar view to the layout listener that is waiting to load its image, so a
         * rebind or clear can remove a stale one. Weak keys and values do not keep views alive.
         */
        private val pendingLayoutListeners = WeakHashMap<View, WeakReference<View.OnLayoutChangeListener>>()

        /**
         * view.run makes the view the receiver, so the synthetic view ids resolve against it.
         */
        fun init(view: View) = view.run {
            bindLabels()
        }

        fun bind(view: View, data: Data) = view.run {
            applyDisplayMode(data)
        }

        fun update(view: View, props: Props, prev: Props?, data: Data, owner: LifecycleOwner, handler: Handler) = view.run {
            bindAnnotation(props, prev, data, owner, handler)
        }

        fun clear(view: View, handler: Handler) = view.run {
            unbindAnnotation(handler)
        }

        private fun View.bindLabels() {
            // Set properties
            privacyIndicator.selectorTitle = context.getString(R.string.T1)
            // LinkMovementMethod is needed so the clickable user link span in the text reacts to
            // taps.
            announcementTextView.movementMethod = LinkMovementMethod.getInstance()
        }

        private fun View.applyDisplayMode(data: Data) {
            // Re-set on every bind because unbindAnnotation clears this listener.
            reply.setOnClickListener { onReplyClick(data) }
            // Reset to visible first because only the SHORT branch hides them.
            timestamp.visibility = View.VISIBLE
            menu.visibility = View.VISIBLE
            when (data.mode) {
                DisplayMode.FULL -> {
                    authorDetailSector.visibility = View.VISIBLE
                    userIcon.visibility = View.VISIBLE
                    // A reported annotation (its id equals the report's contentId) gets drawable l
                    // and color K0; otherwise it gets k and E0.
                    userIcon.setBackgroundResource(
                        if (data.annotationId == data.userReport?.contentId) R.drawable.l
                        else R.drawable.k)
                    announcementTextView.setTextColor(ContextCompat.getColor(context,
                        if (data.annotationId == data.userReport?.contentId) R.color.K0
                        else R.color.E0))
                    if (data.annotationId == data.userReport?.contentId) {
                        // annotationId is non-null, so this branch implies userReport is non-null,
                        // and the `!!` holds.
                        annotationReportTextView.text = context.getString(
                            R.string.Jd,
                            DateFormat.getDateInstance(DateFormat.SHORT).format(data.userReport!!.created.date),
                            data.userReport.author?.name?.toString()
                        )
                        annotationReportTextView.visibility = View.VISIBLE
                    } else {
                        annotationReportTextView.visibility = View.GONE
                    }
                    privacyIndicator.visibility = View.VISIBLE
                    reply.visibility = View.VISIBLE
                    list.visibility = View.VISIBLE
                }
                DisplayMode.SUMMARY -> {
                    authorDetailSector.visibility = View.GONE
                    userIcon.visibility = View.VISIBLE
                    privacyIndicator.visibility = View.GONE
                    reply.visibility = View.GONE
                    list.visibility = View.GONE
                }
                DisplayMode.SHORT -> {
                    authorDetailSector.visibility = View.GONE
                    userIcon.visibility = View.VISIBLE
                    privacyIndicator.visibility = View.GONE
                    reply.visibility = View.GONE
                    list.visibility = View.GONE
                    // Only SHORT hides timestamp and menu; they are made visible before the mode
                    // is applied, so a reused view that was SHORT shows them again.
                    timestamp.visibility = View.GONE
                    menu.visibility = View.GONE
                }
            }

            // These override the when-block values: reply and privacy show only for non-local ids
            // outside SHORT. bindAnnotation recomputes both once an annotation is rendered.
            reply.visibility = if (!data.annotationId.isLocalId() && data.mode != DisplayMode.SHORT) View.VISIBLE else View.GONE
            privacyIndicator.visibility = if (!data.annotationId.isLocalId() && data.mode != DisplayMode.SHORT) View.VISIBLE else View.GONE
            // Each separator mirrors the visibility of the control it belongs to.
            replySeparator.visibility = if (reply.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            privacyIndicatorSeparator.visibility = if (privacyIndicator.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        }

        private fun onReplyClick(data: Data) {
            data.onReply?.invoke()
        }

        private fun View.bindAnnotation(props: Props, prev: Props?, data: Data, owner: LifecycleOwner, handler: Handler) {
            val annotation = props.annotation
            // With no annotation, the row is torn down only if the previous Props had one. A first
            // render with null does nothing.
            if (annotation == null) {
                if (prev?.annotation != null) {
                    unbindAnnotation(handler)
                }
                return
            }

            // Only SUMMARY installs a row click. Other modes rely on unbindAnnotation to have
            // cleared any earlier one.
            if (data.mode == DisplayMode.SUMMARY) {
                setOnClickListener {
                    context.openQuote(QuoteFragment.QuoteMode.Feed, annotation.quoteId,
                            annotationId = data.annotationId,
                            readingContext = annotation.acl?.courseId?.let { ReadingContext.Course(it) })
                }
            }

            // Builds the author link markup and renders it with UserLinkSpan; the reported flag
            // picks the link color.
            val richText = data.let {
                """{{link:user:${annotation.user.name}}}""".formatRichText(
                        UserLinkSpan(context, annotation.user.id, it.annotationId == it.userReport?.contentId)
                )
            }

            // setProps is called only when the indicator's props changed.
            if (props.privacyIndicatorProps != prev?.privacyIndicatorProps) {
                privacyIndicator.setProps(props.privacyIndicatorProps)
            }

            // The avatar reloads only when the image changes. If the avatar is measured and no
            // layout is pending, it loads at its current width; otherwise the load waits for the
            // next layout.
            if (annotation.user.image != null) {
                if (annotation.user.image != prev?.annotation?.user?.image) {
                    // Example: a recycled row bound before layout has width 0, so the listener
                    // path is taken and the load happens once the width is known.
                    if (userAvatar.width > 0 && userAvatar.height > 0 && !userAvatar.isLayoutRequested) {
                        imageLoader().load(ImageUrlBuilder.withWidth(annotation.user.image, userAvatar.width))
                                .into(userAvatar)
                    } else {
                        // Removes any earlier waiting listener, so only the newest image is
                        // loaded.
                        pendingLayoutListeners.remove(userAvatar)?.get()?.let { userAvatar.removeOnLayoutChangeListener(it) }
                        userAvatar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                // One-shot: it removes itself and its map entry before loading, so
                                // later layouts do not reload.
                                view.removeOnLayoutChangeListener(this)
                                pendingLayoutListeners.remove(view)
                                imageLoader().load(ImageUrlBuilder.withWidth(annotation.user.image, userAvatar.width))
                                        .into(userAvatar)
                            }
                        }.also { pendingLayoutListeners[userAvatar] = WeakReference(it) })
                    }
                }
            } else if (prev?.annotation?.user?.image != null) {
                // The image was removed, so any in-flight load is cancelled and the avatar is
                // emptied.
                imageLoader().cancelRequest(userAvatar)
                userAvatar.setImageResource(0)
            }
            // Set on every render so the click uses the current author id.
            userAvatar.setOnClickListener { context.openUserProfile(annotation.user.id) }

            val content = annotation.content
            // Content views are rebound only when the content differs from the previous Props.
            if (content != prev?.annotation?.content) {
                when (content) {
                    is UserContent.Text -> {
                        // The text is the author link, a space, then the annotation's rich text.
                        // The audio and transcript views are hidden.
                        announcementTextView.text = SpannableStringBuilder().append(richText).append(' ')
                                .append(content.value.toRichText(context))
                        embedContent.setContent(content.value)
                        audio.visibility = View.GONE
                        transcriptButton.visibility = View.GONE
                        transcriptData.visibility = View.GONE
                    }
                    is UserContent.Audio -> {
                        // Audio shows only the author link as text and hides the embed.
                        announcementTextView.text = richText
                        audio.bindUserAudio(content)
                        // While processing, a button requests the transcript. Otherwise the
                        // transcript controls follow whether a transcript exists.
                        if (content.isProcessing) {
                            showTranscriptButton(annotation.id, handler)
                        } else {
                            bindTranscript(content.transcript)
                        }
                        embedContent.visibility = View.GONE
                    }
                    is UserContent.Unknown -> Unit
                }
            }

            // The elapsed-time text is set only when created changes, so other renders leave it as
            // it was.
            if (annotation.created != prev?.annotation?.created) {
                timestamp.text = annotation.created.elapsedTimeString
            }
            // Replaced on every render so it uses the current annotation id. A null acl.value
            // dispatches nothing.
            privacyIndicator.listener = object : PrivacyIndicator.OnPrivacyChangedListener {
                override fun onPrivacyChanged(acl: Acl) {
                    acl.value?.let { store.dispatch(AnnotationsRequests.UpdateAnnotationPrivacy(annotation.id, it)) }
                }
            }

            // Options
            menu.setOnClickListener {
                // The popup is built at click time from the annotation captured on this render.
                showOptionsMenu(annotation, data)
            }

            // Replies
            if (data.mode == DisplayMode.FULL && props.replies != prev?.replies) {
                // Rebuilt only in FULL mode and only when replies change, with a new controller
                // and adapter each time. Null replies show an empty list.
                val controller = ReplyItem.EpoxyController(
                        owner,
                        props.replies ?: emptyList<AnnotationReply>(),
                        data.sessionId,
                        data.userReport,
                        data.onEdit
                )
                list.adapter = controller.adapter
                // The adapter stays empty until models are built.
                controller.requestModelBuild()
            }

            // Status
            alpha = if (annotation.id.isLocalId()) 0.5f else 1f
            // Priority is reported first, then a teacher author, then FULL's default. In other
            // modes a non-reported, non-teacher row keeps the background applyDisplayMode set.
            when {
                data.annotationId == data.userReport?.contentId ->
                    userIcon.setBackgroundResource(R.drawable.l)
                annotation.user.accountType == AccountType.TEACHER ->
                    userIcon.setBackgroundResource(R.drawable.m)
                data.mode == DisplayMode.FULL ->
                    userIcon.setBackgroundResource(R.drawable.k)
            }
            // Example: online, archived course, FULL mode gives reply GONE and privacy VISIBLE,
            // because archiving hides only reply. These rules replace the local-id rule from
            // applyDisplayMode.
            reply.visibility = if (!props.isOffline && !props.isArchived && data.mode != DisplayMode.SHORT) View.VISIBLE else View.GONE
            privacyIndicator.visibility = if (!props.isOffline && data.mode != DisplayMode.SHORT) View.VISIBLE else View.GONE
            replySeparator.visibility = if (reply.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            privacyIndicatorSeparator.visibility = if (privacyIndicator.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        }

        private fun View.showOptionsMenu(annotation: Annotation, data: Data) {
            // The popup is anchored to the menu view.
            val popup = PopupMenu(context, menu)
            popup.inflate(R.menu.e)
            // Item visibility depends on the acl's `can` and on whether the content is audio.
            popup.menu.setMenuItemsVisibility(annotation.acl?.can, annotation.content is UserContent.Audio)
            popup.setOnMenuItemClickListener { item -> onMenuItemSelected(annotation, data, item) }
            popup.show()
        }

        /**
         * Returns true for handled items. Unknown ids return false, leaving the menu event
         * unconsumed.
         */
        private fun View.onMenuItemSelected(annotation: Annotation, data: Data, item: MenuItem): Boolean {
            return when {
                item.itemId == R.id.T4 -> {
                    showEditDialog(annotation)
                    true
                }
                item.itemId == R.id.o4 -> {
                    confirmDelete(data)
                    true
                }
                item.itemId == R.id.rc -> {
                    // Reporting goes through a store action rather than a Data callback.
                    store.dispatch(
                        FeedbackAction.ShowReportContentDialog(
                            FeedbackAction.ShowReportContentDialog.Target.Annotation(
                                annotation.id
                            )
                        )
                    )
                    true
                }
                else -> false
            }
        }

        /**
         * Undoes what bind and bindAnnotation attach. The reply listener stays cleared until
         * applyDisplayMode runs again.
         */
        private fun View.unbindAnnotation(handler: Handler) {
            imageLoader().cancelRequest(userAvatar)
            pendingLayoutListeners.remove(userAvatar)?.get()?.let { userAvatar.removeOnLayoutChangeListener(it) }
            userAvatar.setImageResource(0)
            userAvatar.setOnClickListener(null)
            menu.setOnClickListener(null)
            privacyIndicator.setProps(null)
            privacyIndicator.listener = null
            reply.setOnClickListener(null)
            list.adapter = null
            setOnClickListener(null)
            audio.reset()
            embedContent.clear()
            // Drops pending transcript retries, which ends their repost chain.
            handler.removeCallbacksAndMessages(null)
            transcriptProgress.visibility = View.GONE
        }

        private fun View.confirmDelete(data: Data) {
            // Not cancelable, so only the buttons close it. Both buttons share one listener, which
            // acts on the positive button only.
            val builder = AlertDialog.Builder(context)
            builder.setMessage(context.getString(R.string.w3))
            val listener = DialogInterface.OnClickListener { _, which -> onDeleteDialogClick(data, which) }
            builder.setPositiveButton(context.getString(android.R.string.yes), listener)
            builder.setNeutralButton(context.getString(android.R.string.cancel), listener)
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()
        }

        private fun View.showEditDialog(annotation: Annotation) {
            // Without a FragmentActivity in the context chain, no dialog is shown.
            val supportFragmentManager = context.findFragmentActivity()?.supportFragmentManager ?: return
            val builder = TextInputDialog.TextInputDialogBuilder()
            // Joins the text segments into one plain string. Audio content leaves the input null.
            builder.inputText = (annotation.content as? UserContent.Text)?.value?.joinToString("") { it.text }
            builder.type = FormField.InputType.TEXT_MULTILINE
            builder.buttonTextResId = android.R.string.ok
            val dialog = builder.build().apply { isCancelable = true }
            // Blank submissions are ignored, so editing cannot empty the text.
            dialog.onSubmit = { value ->
                if (value.isNotBlank()) {
                    store.dispatch(AnnotationsRequests.UpdateAnnotationText(annotation.id, value))
                }
            }
            dialog.show(supportFragmentManager, null)
        }

        private fun onDeleteDialogClick(data: Data, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                data.onDeleteConfirmed?.invoke()
            }
        }

        /**
         * The click carries the row's handler so retries are posted where clear can remove them.
         */
        private fun View.showTranscriptButton(id: String, handler: Handler) {
            transcriptButton.visibility = View.VISIBLE
            transcriptButton.setOnClickListener { onTranscriptRequested(id, handler, it) }
        }

        /**
         * Shows progress, then dispatches the fetch with fetcher::retry as its callback. A new
         * fetcher is made on each click.
         */
        private fun View.onTranscriptRequested(id: String, transcriptHandler: Handler, v: View) {
            transcriptButton.text = v.resources.getString(R.string.Tg)
            transcriptProgress.visibility = View.VISIBLE
            val fetcher = TranscriptFetcher(id, transcriptHandler, store)
            store.dispatch(AnnotationsRequests.FetchTranscript(id, fetcher::retry))
        }

        private fun View.bindTranscript(transcript: String?) {
            // No transcript: all transcript controls are hidden and the button's click is removed.
            if (transcript == null) {
                transcriptButton.apply {
                    visibility = View.GONE
                    setOnClickListener(null)
                }
                transcriptData.visibility = View.GONE
                transcriptProgress.visibility = View.GONE
                return
            }
            // A transcript is present: the button becomes a toggle with R.string.Ve, and the text
            // starts hidden.
            transcriptProgress.visibility = View.GONE
            transcriptButton.apply {
                visibility = View.VISIBLE
                text = context.getString(R.string.Ve)
            }
            transcriptData.apply {
                text = transcript
                visibility = View.GONE
            }
            transcriptButton.setOnClickListener { toggleTranscript(it) }
        }

        private fun View.toggleTranscript(v: View) {
            // Shows u6 while the transcript is visible and Ve while it is hidden.
            transcriptButton.text = if (transcriptData.visibility == View.VISIBLE) {
                transcriptData.visibility = View.GONE
                v.context.getString(R.string.Ve)
            } else {
                transcriptData.visibility = View.VISIBLE
                v.context.getString(R.string.u6)
            }
        }
    }

    // Holds what a repeated transcript fetch needs: the id, the handler to post on and the store.
    private data class TranscriptFetcher(
            val id: String,
            val handler: Handler,
            val store: org.rekotlin.StoreType<AppState>
    ) {
        fun retry() {
            // Posts a new fetch 10000 ms later and passes ::retry again, so each invocation can
            // schedule the next.
            handler.postDelayed({ store.dispatch(AnnotationsRequests.FetchTranscript(id, ::retry)) }, 10000)
        }
    }

    // Renders the author link in the text and opens that user's profile when tapped.
    internal class UserLinkSpan(
        context: Context,
        private val userId: String,
        private val isReported: Boolean
    ) : RichTextHelper(context) {

        /**
         * Computed once at construction: K0 for a reported annotation, F0 otherwise.
         */
        override val textColor: Int = ContextCompat.getColor(context, if (isReported) R.color.K0
                                                                      else R.color.F0)

        // Links other than the user link go through the base handler factory, whose result is not invoked
        override fun getLinkHandler(): (String) -> Unit = { linkId ->
            if (linkId == "user") {
                // The "user" link opens the profile of the id given at construction.
                context.openUserProfile(userId)
            } else {
                super.getLinkHandler()
            }
        }
    }

    // The standalone view's handler for transcript retries. unbind empties it.
    private val handler = Handler()
    // The live store subscription. It is null before the first bind and after unbind.
    private var subscription: StoreConnection? = null

    init {
        // Inflates the same layout the Epoxy model uses, then wires the labels once.
        inflate(context, R.layout.t, this)
        AnnotationViewBinder.init(this)
    }

    fun bind(owner: LifecycleOwner, data: Data) {
        // Terminates the previous subscription so a rebind does not leave two subscriptions
        // updating this view.
        subscription?.terminate()
        // Maps each state to Props and renders them with the previous Props.
        subscription = AnnotationViewBinder.store.connect(owner, { state ->
                    Props.create(state, data)
                }, { props, prev ->
                    AnnotationViewBinder.update(this, props, prev, data, owner, handler)
                })

        AnnotationViewBinder.bind(this, data)
    }

    fun unbind() {
        // The subscription is terminated before clear, so a later state update cannot re-render
        // the row after it is torn down.
        subscription?.terminate()
        subscription = null
        AnnotationViewBinder.clear(this, handler)
    }
}
