/*
 * Renders one user-posted item (text, audio, or an unknown kind that hides the whole card) into a
 * shared card layout, with subclasses supplying the transcript fetch and the overflow menu
 * entries. render reads the props each time and sets the avatar, author link, body, embed, audio
 * block, report badge, timestamp and menu. unbind removes listeners, image requests and the
 * transcript job so a recycled view starts clean. Transcript state is the toggle transcriptOn plus
 * transcriptJob, a polling coroutine on the owner's lifecycleScope; toggleTranscript changes both
 * and calls invalidateStore, and render reads both to pick the transcript text and spinner state.
 */
package com.garvira.android.components

import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.iterator
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.core.AppHolder
import app.core.RichTextHelper
import app.image.ImageUrls
import com.garvira.android.R
import analytics.AnalyticsTracker
import app.markup.StringFormatter
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.ImageTransform
import com.garvira.android.extensions.openUser
import com.garvira.android.models.AccountType
import com.garvira.android.models.UserContent
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.EmbedContent
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import java.text.DateFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class BaseUserContentCell<P : UserItem>(
    owner: LifecycleOwner
) : StoreEpoxyModel<P>(owner, R.layout.userContentCell) {
    /**
     * Whether the user has asked to see the transcript; reset to false on every bind, so a
     * recycled view starts with the transcript hidden.
     */
    private var transcriptOn: Boolean = false
    /**
     * Non-null only while the polling coroutine is running; render uses this to decide whether the
     * transcript spinner is shown.
     */
    private var transcriptJob: Job? = null
    /**
     * Deferred avatar load that waits for the avatar button's first layout; it is removed in
     * unbind and before any new load, so a stale listener never loads an old URL into a reused
     * view.
     */
    private var pendingLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * Called repeatedly by the polling loop, every 10 s until cancelled, so it must tolerate being
     * run many times for the same props.
     */
    protected abstract suspend fun fetchTranscript(props: P)
    protected abstract fun populateMenu(props: P, menu: PopupMenu)
    protected open fun onMenuItemClick(props: P, item: MenuItem): Boolean = false

    /**
     * Clearing the field as well as cancelling matters because render treats a null transcriptJob
     * as "not fetching" and hides the spinner.
     */
    private fun cancelTranscriptJob() {
        transcriptJob?.cancel()
        transcriptJob = null
    }

    private fun onTranscriptButtonClick(props: P, view: View) {
        toggleTranscript(props)
    }

    private fun onMenuItemSelected(props: P, item: MenuItem): Boolean {
        return onMenuItemClick(props, item)
    }

    private fun showPopupMenu(popupMenu: PopupMenu, view: View) {
        popupMenu.show()
    }

    private fun openUserProfile(button: ImageButton, userId: String, view: View) {
        openUser(button.context, userId)
    }

    /**
     * Any earlier job is cancelled first, so at most one poller runs per cell.
     */
    private fun startTranscriptFetch(props: P) {
        cancelTranscriptJob()
        transcriptJob = owner.lifecycleScope.launch {
            while (true) {
                try {
                    fetchTranscript(props)
                } catch (e: CancellationException) {
                    throw e // Propagate cancellation
                } catch (e: Throwable) {
                    // Any other failure is only logged, and the loop keeps going; for example, a
                    // network error on one attempt is followed by another attempt 10 s later.
                    eventReporter.logWarning("user content transcript fetch failure", e)
                }
                // Polling has no end condition of its own; it stops only through cancellation,
                // from the toggle, from unbind, or from render once the audio is no longer
                // processing.
                delay(10_000)
            }
        }
    }

    private fun toggleTranscript(props: P) {
        transcriptOn = !transcriptOn
        if (transcriptOn) {
            // Only fetch the transcript if it isn't loaded yet
            val audio = props.content as? UserContent.Audio
            // When the content is not audio, the safe cast gives null, so this test is true and a
            // fetch still starts.
            if (audio?.transcript == null) {
                startTranscriptFetch(props)
            }
        } else {
            cancelTranscriptJob()
        }
        // Called after the job is started or cancelled, so the render it asks for sees the current
        // transcriptJob when it sets the spinner.
        invalidateStore()
    }

    override fun bind(view: View) {
        // Set before super.bind, so any render reached from there sees the transcript as off.
        transcriptOn = false
        super.bind(view)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        // Without LinkMovementMethod, the link spans in the author name and body text would show
        // but not respond to taps.
        view.findViewById<GarviraTextView>(R.id.contentText).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun unbind(view: View) {
        // Cancels the avatar request and any deferred layout load, so a slow image can't land on a
        // view that is now bound to another item.
        AppHolder.imageLoader.cancelRequest(view.findViewById<ImageButton>(R.id.avatarButton))
        pendingLayoutListener?.let { view.findViewById<ImageButton>(R.id.avatarButton).removeOnLayoutChangeListener(it) }
        pendingLayoutListener = null
        view.findViewById<ImageButton>(R.id.avatarButton).setOnClickListener(null)

        view.findViewById<EmbedContent>(R.id.embedContent).clear()

        view.findViewById<AudioView>(R.id.audioView).reset()

        view.findViewById<MaterialButton>(R.id.transcriptButton).setOnClickListener(null)
        cancelTranscriptJob()

        view.findViewById<ImageButton>(R.id.menu).setOnClickListener(null)
        super.unbind(view)
    }

    override fun render(props: P, oldProps: P?, view: View) {
        val userContent = props.content

        // Unknown content hides the whole card and skips all other updates, leaving the rest of
        // the view as it was.
        if (userContent is UserContent.Unknown) {
            view.findViewById<ConstraintLayout>(R.id.rootLayout).isGone = true
            return
        } else {
            view.findViewById<ConstraintLayout>(R.id.rootLayout).isGone = false
        }

        // Teacher accounts get the teacher tint on the card; every other account type gets the
        // neutral tint.
        view.findViewById<ConstraintLayout>(R.id.cardBackground).backgroundTintList =
            ContextCompat.getColorStateList(
                view.context,
                if (props.userAccountType == AccountType.TEACHER)
                    R.color.teacherTint
                else
                    R.color.neutral
            )

        // Update Avatar
        val newImageId: String? = props.userAvatarUrl
        // When the avatar URL is unchanged the current avatar is kept and no reload happens.
        val toDelete: Boolean = oldProps != null && newImageId == oldProps.userAvatarUrl
        // Reached on the first render (oldProps is null) or when the avatar URL has changed.
        if (!(toDelete)) {
            val avatarButton: ImageButton = view.findViewById<ImageButton>(R.id.avatarButton)
            AppHolder.imageLoader.cancelRequest(avatarButton)
            pendingLayoutListener?.let { avatarButton.removeOnLayoutChangeListener(it) }

            // Start loading new image
            newImageId?.let { id ->
                if (avatarButton.width > 0 && avatarButton.height > 0 && !avatarButton.isLayoutRequested) {
                    // The size is already known, so the image is requested at exactly that size;
                    // for example, a 96×96 px button asks for ImageUrls.withSize(id, 96, 96).
                    AppHolder.imageLoader
                        .load(ImageUrls.withSize(id, avatarButton.width, avatarButton.height))
                        .transform(ImageTransform())
                        .into(avatarButton)
                } else {
                    // A width or height of 0, or a pending layout, means the size is not final
                    // yet, so the load waits for the next layout pass.
                    pendingLayoutListener = object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // One-shot: the listener removes itself and clears the field, so
                            // unbind or the next render does not try to remove it again.
                            v.removeOnLayoutChangeListener(this)
                            pendingLayoutListener = null

                            AppHolder.imageLoader
                                .load(ImageUrls.withSize(id, avatarButton.width, avatarButton.height))
                                .transform(ImageTransform())
                                .into(avatarButton)
                        }
                    }.also { avatarButton.addOnLayoutChangeListener(it) }
                }
            } ?: run {
                // A null avatar URL shows the placeholder drawable instead of a network image.
                avatarButton.setImageResource(R.drawable.avatarPlaceholder)
            }
        }

        val avatarButton: ImageButton = view.findViewById<ImageButton>(R.id.avatarButton)
        // props.title is passed on as the user id for the profile link; a null title leaves the
        // avatar with no click action.
        props.title?.let { userId ->
            avatarButton.setOnClickListener { openUserProfile(avatarButton, userId, it) }
        } ?: run {
            avatarButton.setOnClickListener(null)
        }

        // Update content text
        val userLabel: String = "{{link:user:${props.userName}}}"
        // The user name is wrapped in a link markup token and formatted with UserLinkText; both
        // the text layout and the audio layout reuse this styled name.
        val styledName: CharSequence =
            StringFormatter.format(userLabel, UserLinkText(view.context, props.title))

        // This first when only handles the body text and the embed; the second when below handles
        // the audio block, and both run on every render.
        when (userContent) {
            is UserContent.Text -> {
                // The body reads as "<name> <formatted text>", with a single space between them.
                val builder = SpannableStringBuilder()
                builder.append(styledName)
                builder.append(' ')
                val valueText = userContent.value
                view.findViewById<GarviraTextView>(R.id.contentText).text =
                    builder.append(AuthorFormatter.formatTextContent(valueText, view.context))
                // The embed receives the raw value, not the formatted text.
                view.findViewById<EmbedContent>(R.id.embedContent).setContent(valueText)
            }

            else -> {
                view.findViewById<EmbedContent>(R.id.embedContent).clear()
            }
        }

        when (userContent) {
            is UserContent.Audio -> {
                // Update text to show only the name
                view.findViewById<GarviraTextView>(R.id.contentText).text = styledName

                // Bind audio
                view.findViewById<AudioView>(R.id.audioView).bindUserAudio(userContent)

                // Stop polling once processing is done
                if (!userContent.isProcessing)
                    cancelTranscriptJob()

                // Update texts
                val transcriptText = view.findViewById<TextView>(R.id.transcriptText)
                if (transcriptOn) {
                    // Three cases: while processing, an italic processing label; once a transcript
                    // exists, the transcript itself; otherwise, an italic no-transcript label.
                    val transcriptValue: CharSequence =
                        if (userContent.isProcessing)
                            StringFormatter.format(
                                "{{style:i:${transcriptText.context.getString(R.string.processingLabel)}}}",
                                RichTextHelper(view.context)
                            )
                        else if (userContent.transcript != null)
                            userContent.transcript
                        else
                            StringFormatter.format(
                                "{{style:i:${transcriptText.context.getString(R.string.noTranscriptLabel)}}}",
                                RichTextHelper(view.context)
                            )
                    transcriptText.text = transcriptValue
                    transcriptText.isVisible = true
                } else {
                    transcriptText.isGone = true
                }

                // Update transcript button text
                view.findViewById<MaterialButton>(R.id.transcriptButton).apply {
                    // The button label follows the toggle, and the click handler is re-set with
                    // the current props on every render.
                    setText(if (transcriptOn) R.string.hideTranscriptLabel else R.string.showTranscriptLabel)
                    // Set button click listener
                    setOnClickListener { onTranscriptButtonClick(props, it) }
                }

                // Show progress spinner only if transcript is requested and fetching job is active
                view.findViewById<ProgressBar>(R.id.transcriptSpinner).isVisible = transcriptOn && (transcriptJob != null)

                // Unhide audio layout
                view.findViewById<ConstraintLayout>(R.id.audioContentContainer).isVisible = true
            }

            else -> {
                // For non-audio content, the audio player is reset, polling stops and the
                // transcript button loses its listener, so nothing from a previous audio item
                // stays active.
                view.findViewById<AudioView>(R.id.audioView).reset()
                cancelTranscriptJob()
                view.findViewById<MaterialButton>(R.id.transcriptButton).setOnClickListener(null)
                view.findViewById<ConstraintLayout>(R.id.audioContentContainer).isGone = true
            }
        }

        // Update Report
        val reportB = view.findViewById<View>(R.id.reportBadge)
        // The badge depends only on whether a report exists; the text below also needs the
        // report's author.
        if (props.userReport != null) {
            reportB.backgroundTintList = ContextCompat.getColorStateList(view.context, R.color.reportTint)
            reportB.isVisible = true
        } else {
            reportB.isGone = true
        }

        // Update report text
        val reportTextView = view.findViewById<TextView>(R.id.reportText)
        val report = props.userReport
        val author = report?.author

        if (report != null && author != null) {
            // The report date is shown in the device locale's short date style.
            val dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(report.created.date)
            reportTextView.text = view.context.getString(
                R.string.reportedByLabel,
                dateString,
                author.name
            )
            reportTextView.isVisible = true
        } else {
            reportTextView.isGone = true
        }

        // Update timestamp
        view.findViewById<TextView>(R.id.timestampText).text =
            props.timestamp?.elapsedTimeString ?: ""

        // Update menu button
        val menuBtn = view.findViewById<ImageButton>(R.id.menu)
        // A fresh PopupMenu is built on every render, so its entries and click handler always
        // match the current props.
        val popupMenu = PopupMenu(view.context, menuBtn)

        // Populate menu
        populateMenu(props, popupMenu)

        // The button is shown only if populateMenu left at least one visible item; for example, a
        // menu whose two items are both hidden hides the button and removes its listener.
        if (popupMenu.menu.iterator().asSequence().any { it.isVisible }) {
            popupMenu.setOnMenuItemClickListener { onMenuItemSelected(props, it) }
            menuBtn.setOnClickListener { showPopupMenu(popupMenu, it) }
            menuBtn.isVisible = true
        } else {
            menuBtn.setOnClickListener(null)
            menuBtn.isGone = true
        }
    }
}
