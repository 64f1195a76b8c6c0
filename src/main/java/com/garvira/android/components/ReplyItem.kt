/*
 * Shows one reply to an annotation as an Epoxy list row driven by the app store. bind sets up the
 * parts that do not depend on the author: the audio player and transcript, the timestamp and the
 * edit/delete/report popup menu. It then dispatches a fetch for the author. mapStateToProps picks
 * that author out of the users state, and render draws everything that needs them: flag, report
 * banner, name link, body text and avatar. unbind clears listeners, pending image loads and queued
 * transcript retries so a recycled row carries nothing over, and EpoxyController builds one item
 * per reply.
 */
package com.garvira.android.components

import android.content.DialogInterface
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.setMenuItemsVisibility
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.User
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserReport
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.EmbedContent
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.TextInputDialog
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls as ImageUrlBuilder
import app.core.AppHolder.imageLoader
import org.rekotlin.StoreType
import app.markup.render as format
import java.text.DateFormat

/**
 * Props are the reply's author (User?); sessionId is only used by the delete request, and
 * userReport marks this row as reported when its contentId equals reply.id.
 */
class ReplyItem(owner: LifecycleOwner, private val reply: AnnotationReply, private val sessionId: String?, private val userReport: UserReport?)
    : StoreEpoxyModel<User?>(owner, R.layout.annotation_reply_item) {

    /**
     * Every TranscriptFetcher this item creates shares this handler, so unbind can cancel all
     * pending retries at once with removeCallbacksAndMessages(null).
     */
    private val handler: Handler = Handler()

    /**
     * Receives the author's username when the username button is tapped; when null, the tap does
     * nothing.
     */
    var onUsernameClick: ((String) -> Unit)? = null

    init {
        // The id is a fixed prefix plus reply.toString(), so two replies with the same string form
        // get the same Epoxy id.
        id("ReplyItem", reply.toString())
    }

    /**
     * Holds what is needed to re-request a transcript. retry posts a new fetch 10 seconds later
     * and passes itself as that request's callback, so each time the callback fires another fetch
     * is queued. The chain stops only when a request no longer calls back or when unbind clears
     * the handler.
     */
    private data class TranscriptFetcher(
            val annotationId: String,
            val replyId: String,
            val handler: Handler,
            val store: StoreType<AppState>
    ) {

        fun retry() {
            handler.postDelayed({
                store.dispatch(AnnotationsRequests.FetchTranscriptReply(annotationId, replyId, { retry() }))
            }, 10_000)
        }
    }

    /**
     * Used while audio is still processing: the button only triggers the first fetch on tap,
     * switching its label to the fetching text and showing the spinner; later retries go through
     * TranscriptFetcher.
     */
    private fun showTranscriptFetch(view: View, annotationId: String, replyId: String) {
        view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setVisibility(View.VISIBLE)
        view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setOnClickListener {
            view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setText(it.resources.getString(R.string.fetching_transcript))
            view.findViewById<ProgressBar>(R.id.audioTranscriptProgress).setVisibility(View.VISIBLE)

            val fetcher = TranscriptFetcher(annotationId, replyId, handler, store)
            store.dispatch(AnnotationsRequests.FetchTranscriptReply(annotationId, replyId, { fetcher.retry() }))
        }
    }

    /**
     * The spinner is always hidden here. A null transcript hides both the button and the text and
     * drops the click listener; otherwise the text is filled in but starts collapsed, behind a
     * show/hide toggle.
     */
    private fun bindTranscript(view: View, transcript: String?) {
        view.findViewById<ProgressBar>(R.id.audioTranscriptProgress).setVisibility(View.GONE)
        if (transcript == null) {
            view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setVisibility(View.GONE)
            view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setOnClickListener(null)
            view.findViewById<TextView>(R.id.audioTranscriptText).setVisibility(View.GONE)
        } else {
            view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setVisibility(View.VISIBLE)
            view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setText(view.context.getString(R.string.btn_show_transcript_hidden))
            view.findViewById<TextView>(R.id.audioTranscriptText).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.audioTranscriptText).setText(transcript)

            // The toggle keeps no flag of its own: the text view's current visibility is the
            // state, and each tap flips it and the button label together.
            view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setOnClickListener {
                // toggle
                if (view.findViewById<TextView>(R.id.audioTranscriptText).getVisibility() == View.VISIBLE) {
                    view.findViewById<TextView>(R.id.audioTranscriptText).setVisibility(View.GONE)
                    view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setText(it.context.getString(R.string.btn_show_transcript_hidden))
                } else {
                    view.findViewById<TextView>(R.id.audioTranscriptText).setVisibility(View.VISIBLE)
                    view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setText(it.context.getString(R.string.btn_show_transcript_visible))
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so only the yes or
     * cancel button closes it; only yes dispatches DeleteReply, and cancel just dismisses.
     */
    private fun showDeleteConfirmDialog(view: View) {
        val dialogBuilder = AlertDialog.Builder(view.context)
        dialogBuilder.setTitle(view.context.getString(R.string.delete_comment))
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    store.dispatch(AnnotationsRequests.DeleteReply(reply.annotationId, reply.id, sessionId))
                }
                DialogInterface.BUTTON_NEUTRAL -> {
                }
            }
        }
        dialogBuilder.setPositiveButton(view.context.getString(android.R.string.yes), dialogClickListener)
                .setNeutralButton(view.context.getString(android.R.string.cancel), dialogClickListener)
                .setCancelable(false)
        dialogBuilder.create().show()
    }

    /**
     * Nothing happens if no AppCompatActivity can be found from the view's context. An audio reply
     * has no text content, so the input starts as null there.
     */
    private fun showEditDialog(view: View) {
        findAppCompatActivity(view.context)?.supportFragmentManager?.let { fragmentManager ->
            val editFragment = TextInputDialog.TextInputDialogBuilder().apply {
                    // Joins the text of every segment with no separator, for example segments "Hi
                    // " and "there" give "Hi there".
                    inputText = (reply.content as? UserContent.Text)?.value?.joinToString("", transform = { it.text })
                    type = FormField.InputType.TEXT_MULTILINE
                    buttonTextResId = android.R.string.ok }
                    .build()
            editFragment.onSubmit = {
                if (it.isNotBlank()) {
                    store.dispatch(AnnotationsRequests.UpdateReply(reply.annotationId, reply.id, it))
                }
            }
            editFragment.show(fragmentManager, null)
        }
    }

    /**
     * The flag is made visible and the privacy indicator hidden on every bind; render later picks
     * the flag's drawable once the author is known.
     */
    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<CircleImageView>(R.id.avatar).setOnClickListener { view.context.openUser(reply.userId) }
        view.findViewById<ImageView>(R.id.annotationFlag).setVisibility(View.VISIBLE)
        view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).setVisibility(View.GONE)

        val content = reply.content
        // Text replies hide all audio widgets. Audio replies show either the fetch button or the
        // transcript, depending on isProcessing. Unknown content leaves the views as they are.
        when (content) {
            is UserContent.Text -> {
                view.findViewById<AudioView>(R.id.audioControl).setVisibility(View.GONE)
                view.findViewById<MaterialButton>(R.id.audioTranscriptBtn).setVisibility(View.GONE)
                view.findViewById<TextView>(R.id.audioTranscriptText).setVisibility(View.GONE)
            }
            is UserContent.Audio -> {
                view.findViewById<AudioView>(R.id.audioControl).bindUserAudio(content)
                if (content.isProcessing) {
                    showTranscriptFetch(view, reply.annotationId, reply.id)
                } else {
                    bindTranscript(view, content.transcript)
                }
            }
            is UserContent.Unknown -> {
            }
        }

        view.findViewById<TextView>(R.id.timestamp).text = reply.created.elapsedTimeString
        // The popup is inflated on every tap, so item visibility reflects the reply's acl at that
        // moment.
        view.findViewById<ImageButton>(R.id.replyMenuButton).setOnClickListener { _ ->
            val popup = PopupMenu(view.context, view.findViewById<ImageButton>(R.id.replyMenuButton))
            popup.inflate(R.menu.item_popup_menu)

            val menu = popup.menu

            val isAudioAnnotation = reply.content is UserContent.Audio
            // perms is null when the reply has no acl; setMenuItemsVisibility receives that null
            // together with the audio flag.
            val perms = reply.acl?.can
            menu.setMenuItemsVisibility(perms, isAudioAnnotation)

            // Returns true only for the three handled items, so other menu ids are reported as not
            // consumed.
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.action_edit_comment -> {
                        showEditDialog(view)
                        true
                    }
                    R.id.action_delete_comment -> {
                        showDeleteConfirmDialog(view)
                        true
                    }
                    R.id.action_report -> {
                        val target = FeedbackAction.ShowReportContentDialog.Target.Reply(reply.annotationId, reply.id)
                        store.dispatch(FeedbackAction.ShowReportContentDialog(target))
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        // The fetch is dispatched on every bind; render draws nothing until the store holds this
        // user.
        store.dispatch(UserRequests.Fetch(reply.userId))
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        // Without LinkMovementMethod, the clickable user-link span placed in the title by render
        // would not react to taps; setting it at inflation covers every later bind of the reused
        // view.
        view.findViewById<GarviraTextView>(R.id.title).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun unbind(view: View) {
        // Cancels any avatar load still in flight and blanks the image, so a recycled row never
        // shows the previous author's picture.
        imageLoader().cancelRequest(view.findViewById<CircleImageView>(R.id.avatar))
        view.findViewById<CircleImageView>(R.id.avatar).setImageResource(android.R.color.transparent)

        view.findViewById<ImageButton>(R.id.replyMenuButton).visibility = View.GONE
        view.findViewById<GarviraTextView>(R.id.title).text = ""
        view.findViewById<TextView>(R.id.timestamp).text = ""

        view.findViewById<ImageButton>(R.id.replyMenuButton).setOnClickListener(null)
        view.findViewById<CircleImageView>(R.id.avatar).setOnClickListener(null)
        view.findViewById<MaterialButton>(R.id.username).setOnClickListener(null)

        view.findViewById<AudioView>(R.id.audioControl).reset()
        view.findViewById<EmbedContent>(R.id.embedContent).clear()

        // clean up handlers / callbacks and others
        handler.removeCallbacksAndMessages(null)
        // Hides the spinner that a pending transcript fetch may have left visible.
        view.findViewById<ProgressBar>(R.id.audioTranscriptProgress).setVisibility(View.GONE)

        super.unbind(view)
    }

    /**
     * Null until the UserRequests.Fetch from bind has filled the users state.
     */
    override fun mapStateToProps(state: AppState): User? {
        return state.users.objects[reply.userId]
    }

    /**
     * Styling follows a fixed order of priority: a report on this reply wins over a teacher
     * account, which wins over the default style.
     */
    override fun render(user: User?, previousUser: User?, view: View) {
        if (user == null) return

        // With no userReport, the left side is null and never equals reply.id, so the report
        // branch is skipped.
        if (userReport?.contentId == reply.id) {
            view.findViewById<ImageView>(R.id.annotationFlag).setBackgroundResource(R.drawable.draw_flag_outlined)
            view.findViewById<GarviraTextView>(R.id.title).setTextColor(ContextCompat.getColor(view.context, R.color.reportedUserText))

            // The banner text is built from the report's date in the short format of the default
            // locale and the report author's name, which may be null.
            view.findViewById<TextView>(R.id.reportText).text = view.context.getString(R.string.report_text_format,
                    DateFormat.getDateInstance(DateFormat.SHORT).format(userReport.created.date),
                    userReport.author?.name?.toString())
            view.findViewById<TextView>(R.id.reportText).visibility = View.VISIBLE
        } else if (user.accountType === AccountType.TEACHER) {
            view.findViewById<ImageView>(R.id.annotationFlag).setBackgroundResource(R.drawable.draw_flag_teacher)
            view.findViewById<GarviraTextView>(R.id.title).setTextColor(ContextCompat.getColor(view.context, R.color.defaultUserText))
            view.findViewById<TextView>(R.id.reportText).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(R.id.annotationFlag).setBackgroundResource(R.drawable.draw_flag)
            view.findViewById<GarviraTextView>(R.id.title).setTextColor(ContextCompat.getColor(view.context, R.color.defaultUserText))
            view.findViewById<TextView>(R.id.reportText).visibility = View.GONE
        }

        // needs to know which user might have this reported
        val content = "{{link:user:${user.name}}}"
        // The elvis binds tighter than ==, so the last argument is true only when a report exists
        // and targets this reply.
        val userLinkSpan = content.format(AnnotationView.UserLinkSpan(view.context, user.id, userReport?.contentId ?: null == reply.id))

        // Text replies put the name link, a space and the formatted body in the title and pass the
        // body to the embed view. Audio replies show only the name link, rebind the player and
        // transcript, and hide the embed.
        when (val content = reply.content) {
            is UserContent.Text -> {
                view.findViewById<GarviraTextView>(R.id.title).text = SpannableStringBuilder()
                        .append(userLinkSpan).append(' ')
                        .append(AuthorFormatter.format(content.value, view.context))
                view.findViewById<EmbedContent>(R.id.embedContent).setContent(content.value)
            }
            is UserContent.Audio -> {
                view.findViewById<GarviraTextView>(R.id.title).text = userLinkSpan
                view.findViewById<AudioView>(R.id.audioControl).bindUserAudio(content)
                if (content.isProcessing) {
                    showTranscriptFetch(view, reply.annotationId, reply.id)
                } else {
                    bindTranscript(view, content.transcript)
                }
                view.findViewById<EmbedContent>(R.id.embedContent).visibility = View.GONE
            }
            is UserContent.Unknown -> {
            }
        }

        // The avatar is requested at the avatarSize pixel width; a user with no image leaves the
        // avatar as it is.
        user.image?.let {
            val dimen = view.resources.getDimensionPixelSize(R.dimen.avatarSize)
            val builder = ImageUrlBuilder.withWidth(it, dimen)
            imageLoader().load(builder).into(view.findViewById<CircleImageView>(R.id.avatar))
        }
        // Rebound on every render, so the click always passes the latest username from the store.
        view.findViewById<MaterialButton>(R.id.username).setOnClickListener {
            onUsernameClick?.invoke(user.username)
        }
    }

    /**
     * Builds one ReplyItem per reply in list order, sharing the session id and the report.
     * onReplyClick becomes each item's onUsernameClick, so it is called with the author's
     * username.
     */
    class EpoxyController(
        val owner: LifecycleOwner,
        val replies: List<AnnotationReply>,
        private val sessionId: String?,
        private val userReport: UserReport?,
        private val onReplyClick: ((replyId: String) -> Unit)?
    ) : BaseEpoxyController() {

        override fun buildModels() {
            replies.forEach {
                val model = ReplyItem(
                    owner,
                    it,
                    sessionId,
                    userReport
                )
                model.onUsernameClick = onReplyClick
                model.addTo(this)
            }
        }
    }
}
