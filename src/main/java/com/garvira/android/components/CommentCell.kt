/*
 * Binds one comment from app state into a list cell: mapStateToProps looks up the comment by
 * commentId and its author by the comment's userId, and render fills the views from those props.
 * Text comments show formatted content, while audio comments show an AudioView plus optional
 * transcript controls. The avatar is loaded at the image view's measured width, using a one-shot
 * layout listener when the view has no reliable size yet. unbind cancels that load, removes the
 * pending listener and clears text and click listeners, so a recycled view shows nothing stale.
 * Menu, delete, edit and transcript taps become dispatches to store; delete asks for confirmation
 * first, and edit only sends non-blank text.
 */
package com.garvira.android.components

import android.content.DialogInterface
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.LifecycleOwner
import app.core.AppHolder.imageLoader
import com.garvira.android.R
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.formatContent
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.setMenuItemsVisibility
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Comment
import com.garvira.android.models.TextContent
import com.garvira.android.models.User
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserReport
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.TextInputDialog
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import java.text.DateFormat

/**
 * feedItemId is used for delete, update and report dispatches, and commentId for the state lookup
 * and the model id. userReport is optional and only shows a hint when its contentId matches the
 * rendered comment.
 */
class CommentCell(
  owner: LifecycleOwner,
  private val feedItemId: String,
  private var commentId: String,
  private val userReport: UserReport?
) : StoreEpoxyModel<CommentCell.Props>(owner, R.layout.cell_comment) {
  /**
   * Receives the author's username when the open-user button is tapped; while null, that tap does
   * nothing.
   */
  var editCallback: ((String) -> Unit)? = null
  /**
   * The no-argument Handler uses the looper of the thread that constructs the cell, and it is
   * handed to every TranscriptFetcher this cell creates.
   */
  private val handler = Handler()
  /**
   * Holds at most one deferred avatar load, so a rebind or unbind can remove it before it fires
   * into a view that now shows another comment.
   */
  private var pendingLayoutListener: View.OnLayoutChangeListener? = null

  init {
    // A fixed prefix plus commentId gives each comment its own model id, so the list can diff
    // cells across updates.
    id("FeedItemCommentCell", commentId)
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    // Set once at inflation so that links produced by formatContent can be tapped for the view's
    // whole life.
    view.findViewById<GarviraTextView>(R.id.cell_comment_content).movementMethod = LinkMovementMethod.getInstance()
  }

  override fun unbind(view: View) {
    // Cancels an in-flight avatar request, so a late image cannot land in a view that has been
    // rebound to another comment.
    imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.cell_comment_image))
    pendingLayoutListener?.let { view.findViewById<CircleImageView>(R.id.cell_comment_image).removeOnLayoutChangeListener(it) }
    pendingLayoutListener = null
    // Clears audio playback state, so it does not carry over to the next comment bound to this
    // view.
    view.findViewById<AudioView>(R.id.cell_comment_audio).reset()

    view.findViewById<CircleImageView>(R.id.cell_comment_image).setImageResource(0)
    view.findViewById<GarviraTextView>(R.id.cell_comment_content).text = ""
    view.findViewById<TextView>(R.id.cell_comment_author).text = ""
    // Hidden by default; render shows it again only when the ACL allows edit or delete.
    view.findViewById<ImageButton>(R.id.cell_comment_menu).visibility = View.GONE
    view.findViewById<ImageButton>(R.id.cell_comment_menu).setOnClickListener(null)
    view.findViewById<Button>(R.id.cell_comment_open_user).setOnClickListener(null)
    view.findViewById<TextView>(R.id.cell_comment_author).setOnClickListener(null)
    view.findViewById<CircleImageView>(R.id.cell_comment_image).setOnClickListener(null)
    super.unbind(view)
  }

  override fun mapStateToProps(state: AppState): Props {
    val comment = state.comments.objects[commentId]
    val user = state.users.objects[comment?.userId]
    return Props(comment, user)
  }

  override fun render(props: Props, previous: Props?, view: View) {
    // When the comment is not in state, render returns without touching any view, so the view
    // keeps what unbind cleared.
    val comment = props.comment ?: return

    // The listener is replaced on every render so that it captures the current comment, including
    // its ACL for the menu.
    view.findViewById<ImageButton>(R.id.cell_comment_menu).setOnClickListener { showCommentMenu(view, comment, it) }

    if (comment.content is UserContent.Text) {
      view.findViewById<GarviraTextView>(R.id.cell_comment_content).text =
        formatContent(comment.content.value, view.context)
      view.findViewById<GarviraTextView>(R.id.cell_comment_content).visibility = View.VISIBLE
      view.findViewById<AudioView>(R.id.cell_comment_audio).visibility = View.GONE
      // Text comments have no transcript, and passing null hides the transcript button, text and
      // progress left from an earlier audio binding.
      bindTranscript(view, null)

    } else if (comment.content is UserContent.Audio) {
      // While processing, the button requests a transcript. Its label and enabled state are reset
      // here because requestTranscript changed them on an earlier tap.
      if (comment.content.isProcessing) {
        view.findViewById<ProgressBar>(R.id.cell_comment_transcript_request_progress).visibility = View.GONE
        view.findViewById<TextView>(R.id.cell_comment_transcript).visibility = View.GONE
        view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).isEnabled = true
        view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).text =
          view.context.getString(R.string.autoplay_appbar_action_transcript)
        view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).visibility = View.VISIBLE
        view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).setOnClickListener {
          requestTranscript(view, comment, it)
        }

      } else {
        // After processing, a null transcript hides every transcript control, and a non-null one
        // turns the button into a show/hide toggle.
        bindTranscript(view, comment.content.transcript)
      }

      view.findViewById<AudioView>(R.id.cell_comment_audio).bindUserAudio(comment.content)
      view.findViewById<GarviraTextView>(R.id.cell_comment_content).visibility = View.GONE
    }

    // The hint is shown only for the reported comment, and is explicitly hidden otherwise so a
    // recycled view does not keep it.
    if (userReport != null && userReport.contentId == comment.id) {
      view.findViewById<TextView>(R.id.cell_comment_report_hint).text = view.context.getString(
        R.string.common_user_report_hint,
        DateFormat.getDateInstance(DateFormat.SHORT).format(userReport.created.date),
        userReport.author?.name.toString()
      )
      view.findViewById<TextView>(R.id.cell_comment_report_hint).visibility = View.VISIBLE

    } else {
      view.findViewById<TextView>(R.id.cell_comment_report_hint).visibility = View.GONE
    }

    // If the author is not in state yet, the name, avatar, date and the three profile click
    // listeners are all left unset.
    props.user?.let { user ->
      view.findViewById<TextView>(R.id.cell_comment_author).text = user.name.toString()

      user.image?.let {
        val imageView = view.findViewById<CircleImageView>(R.id.cell_comment_image)

        // isLayoutRequested means a pending layout may still change the size, so even a nonzero
        // width is not trusted. For example, a recycled view that is 120 px wide but awaiting
        // re-layout waits for its new width.
        if (imageView.width == 0
          || imageView.height == 0
          || imageView.isLayoutRequested) {

          // The sized image URL needs the avatar's measured width, so load once laid out
          pendingLayoutListener?.let { imageView.removeOnLayoutChangeListener(it) }
          // Any earlier listener is removed just above, so only one deferred load is outstanding
          // per view.
          pendingLayoutListener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
              changedView: View,
              left: Int,
              top: Int,
              right: Int,
              bottom: Int,
              oldLeft: Int,
              oldTop: Int,
              oldRight: Int,
              oldBottom: Int
            ) {
              // Removes itself so the load runs once, and clears the field so that unbind does not
              // try to remove it again.
              changedView.removeOnLayoutChangeListener(this)
              pendingLayoutListener = null

              imageLoader
                .load(
                  ImageUrls.withWidth(
                    user.image,
                    view.findViewById<CircleImageView>(R.id.cell_comment_image).width
                  )
                )
                .into(view.findViewById<CircleImageView>(R.id.cell_comment_image))
            }
          }.also { imageView.addOnLayoutChangeListener(it) }

        } else {
          imageLoader
            .load(
              ImageUrls.withWidth(
                user.image,
                imageView.width
              )
            )
            .into(view.findViewById<CircleImageView>(R.id.cell_comment_image))
        }
      }

      // Shows the time elapsed since the comment was created, formatted into the
      // feed_item_updated_hint string.
      view.findViewById<TextView>(R.id.cell_comment_date).text = view.context.getString(
        R.string.feed_item_updated_hint,
        comment.created.elapsedTimeString
      )

      // The open-user button passes the username to editCallback, while the author name and the
      // avatar both open the profile.
      view.findViewById<Button>(R.id.cell_comment_open_user).setOnClickListener { onUsernameClicked(user, it) }
      view.findViewById<TextView>(R.id.cell_comment_author).setOnClickListener { openUserProfile(comment, view, it) }
      view.findViewById<CircleImageView>(R.id.cell_comment_image).setOnClickListener {
        openUserProfileFromName(
          comment,
          view,
          it
        )
      }
    }

    // If acl or can is null, the run expression yields null, which is not true, so the menu stays
    // hidden. It is also hidden when both edit and delete are false.
    view.findViewById<ImageButton>(R.id.cell_comment_menu).visibility = if (comment.acl?.can?.run {
        edit || delete
      } == true) View.VISIBLE else View.GONE
  }

  /**
   * A null transcript hides every control and drops the button listener. A non-null transcript is
   * stored hidden, and the button becomes a toggle labelled with the show text.
   */
  private fun bindTranscript(
    view: View,
    transcript: String?
  ) {
    if (transcript == null) {
      view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).visibility = View.GONE
      view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).setOnClickListener(null)
      view.findViewById<TextView>(R.id.cell_comment_transcript).visibility = View.GONE
      view.findViewById<ProgressBar>(R.id.cell_comment_transcript_request_progress).visibility = View.GONE

    } else {
      view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).isEnabled = true
      view.findViewById<ProgressBar>(R.id.cell_comment_transcript_request_progress).visibility = View.GONE
      view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).visibility = View.VISIBLE
      view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).text =
        view.context.getString(R.string.autoplay_appbar_action_transcript)
      view.findViewById<TextView>(R.id.cell_comment_transcript).text = transcript
      // The transcript starts hidden on every bind and is revealed only through the toggle.
      view.findViewById<TextView>(R.id.cell_comment_transcript).visibility = View.GONE
      view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).setOnClickListener {
        toggleTranscript(
          view,
          it
        )
      }
    }
  }

  /**
   * The transcript view's current visibility is the only toggle state, and each tap flips it and
   * swaps the button label between the show and hide strings.
   */
  private fun toggleTranscript(
    view: View,
    clicked: View
  ) {
    if (view.findViewById<TextView>(R.id.cell_comment_transcript).visibility == View.VISIBLE) {
      view.findViewById<TextView>(R.id.cell_comment_transcript).visibility = View.GONE
      view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).text =
        clicked.context.getString(R.string.autoplay_appbar_action_transcript)
    } else {
      view.findViewById<TextView>(R.id.cell_comment_transcript).visibility = View.VISIBLE
      view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).text =
        clicked.context.getString(R.string.autoplay_appbar_action_hide_transcript)
    }
  }

  private fun showCommentMenu(
    view: View,
    comment: Comment,
    clicked: View?
  ) {
    // Anchored on the menu button. Which items are visible is delegated to setMenuItemsVisibility,
    // with the ACL and a flag for audio content.
    PopupMenu(view.context, view.findViewById<ImageButton>(R.id.cell_comment_menu)).apply {
      inflate(R.menu.menu_comment)
      this.menu.setMenuItemsVisibility(comment.acl?.can, comment.content is UserContent.Audio)
      setOnMenuItemClickListener { onMenuItemSelected(view, comment, it) }
      show()
    }
  }

  private fun onMenuItemSelected(
    view: View,
    comment: Comment,
    item: MenuItem
  ): Boolean {
    // Returns true for handled items and false for any other item id.
    return when (item.itemId) {
      R.id.menu_feeds_action_edit -> editComment(view, comment)
      R.id.menu_feeds_action_delete -> confirmDelete(view)
      R.id.menu_feeds_action_report -> {
        // The report target carries both the cell's feedItemId and the comment id.
        store.dispatch(
          FeedbackAction.ShowReportContentDialog(
            FeedbackAction.ShowReportContentDialog.Target.Comment(feedItemId, comment.id)
          )
        )
        true
      }

      else -> false
    }
  }

  private fun requestTranscript(
    view: View,
    comment: Comment,
    clicked: View
  ) {
    // The button changes to the request label, shows progress and is disabled against repeated
    // taps; the next render resets all three.
    view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).text =
      clicked.resources.getString(R.string.transcript_request_cta)
    view.findViewById<ProgressBar>(R.id.cell_comment_transcript_request_progress).visibility = View.VISIBLE
    view.findViewById<MaterialButton>(R.id.cell_comment_transcript_request).isEnabled = false

    // Built from the comment's own feedItemId rather than the cell's feedItemId, and its retry is
    // passed as the callback of the fetch request.
    val request =
      TranscriptFetcher(comment.feedItemId, comment.id, handler, store)

    store.dispatch(FeedRequests.FetchCommentTranscript(comment.feedItemId, comment.id, request::retry))
  }

  private fun onUsernameClicked(
    user: User,
    view: View?
  ) {
    editCallback?.invoke(user.username)
  }

  private fun openUserProfile(
    comment: Comment,
    view: View,
    clicked: View?
  ) {
    view.context.openUser(comment.userId)
  }

  private fun openUserProfileFromName(
    comment: Comment,
    view: View,
    clicked: View?
  ) {
    view.context.openUser(comment.userId)
  }

  /**
   * The dialog cannot be dismissed by tapping outside it, so only Yes or Cancel closes it. It
   * returns true at once, because the menu item counts as handled whatever the answer.
   */
  private fun confirmDelete(view: View): Boolean {
    with(AlertDialog.Builder(view.context)) {
      setTitle(view.context.getString(R.string.delete_comment_dialog_title))
      setMessage(view.context.getString(R.string.delete_comment_dialog_message))
      setPositiveButton(view.context.getString(android.R.string.yes), ::deleteComment)
      setNeutralButton(view.context.getString(android.R.string.cancel), null)
      setCancelable(false)
      create().show()
    }

    return true
  }

  private fun deleteComment(
    di: DialogInterface,
    i: Int
  ) {
    // Deletes by the cell's feedItemId and commentId; the dialog arguments are unused.
    store.dispatch(FeedRequests.DeleteComment(feedItemId, commentId))
  }

  private fun editComment(
    view: View,
    comment: Comment
  ): Boolean {
    // If no AppCompatActivity is found from the context, no dialog opens, yet true is still
    // returned.
    findAppCompatActivity(view.context)?.supportFragmentManager?.let {
      TextInputDialog.TextInputDialogBuilder().apply {
        // The text segments are joined with no separator to prefill the input; audio comments give
        // null here.
        inputText = (
          (comment.content as? UserContent.Text)?.value?.joinToString(
            separator = "",
            transform = TextContent::text
          )
        )
        type = FormField.InputType.TEXT_MULTILINE
        buttonTextResId = android.R.string.ok
        build().apply {
          setCancelable(true)
          onSubmit = {
            if (it.isNotBlank()) {
              store.dispatch(FeedRequests.UpdateComment(feedItemId, comment.id, it))
            }
          }
        }.show(it, null)
      }
    }

    return true
  }

  /**
   * Either field may be null while the comment or its author is missing from state.
   */
  data class Props(val comment: Comment?, val user: User?)
}
