/*
 * An input bar that composes new annotations on a quote or replies to an existing annotation,
 * shows where a post will go (the posting context), and records audio notes. attachToLifecycle
 * subscribes it to the store, and detachFromStore undoes that. Each newState refreshes the reading
 * groups, course, school and login flag, then redraws the privacy button. Sending either
 * dispatches a reply or enqueues an offline post, wrapped in a login request when signed out. Both
 * privacy pickers write their choice back through the postingContext setter, which redraws the
 * button.
 */
package com.garvira.android.features.quote.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.core.AppComponent
import app.core.AppConfig
import app.core.PrivacyLevel
import app.core.AppHolder.imageLoader
import com.garvira.android.extensions.roundCorners
import com.garvira.android.extensions.setBackgroundCompat
import com.garvira.android.extensions.supportFragmentManager
import com.garvira.android.extensions.tint
import com.garvira.android.features.reader.asPrivacyPostTargets
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.School
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.PrivacyDialogFragment
import com.garvira.android.ui.ReadingContextSelectorFragment
import com.squareup.picasso.Target
import com.squareup.picasso.Picasso
import app.image.ImageUrls
import kotlinx.android.synthetic.main.view_input_accessory.view.*
import kotlinx.android.synthetic.main.view_input_field_with_reactions.view.*
import kotlinx.android.synthetic.main.layout_input_with_reactions.view.editText
import kotlinx.android.synthetic.main.layout_input_with_reactions.view.addAudioButton as audioButton
import org.rekotlin.StoreSubscriber
import com.garvira.android.R.color
import com.garvira.android.R.dimen
import com.garvira.android.R.layout
import com.garvira.android.R.string

class InputAccessoryView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs),
    StoreSubscriber<AppState>, AppComponent {

    /**
     * Non-null means reply mode. It picks the reply branch in submitPost and keeps the privacy
     * button hidden on focus. setAnnotationReplyTo sets it and resetInput clears it.
     */
    private var annotationId: String? = null
    /**
     * A fetch is dispatched only for a new non-null id, so assigning the same id again or null
     * triggers nothing. newState later reads this id to pick reading contexts.
     */
    var formId: String? = null
        set(value) {
            if(value != null && value != field) {
                store.dispatch(FormsRequests.FetchReadingContexts(value))
            }
            field = value
        }
    /**
     * Kept so that resetInput can restore the matching hint after a send or cancel.
     */
    private var archived: Boolean = false

    /**
     * Rebuilt on every newState. It is the only source used to resolve a Group posting context
     * into a name and image.
     */
    var readingGroups = listOf<Group>()
    private var course: Course? = null
    private var school: School? = null

    private var authenticated = false
    /**
     * Redraws only when the value differs by equality, so assigning an equal copy does no UI work.
     */
    var postingContext: PostingContext? = null
        set(value) {
            if(field != value) {
                field = value
                updatePrivacyButton()
            }
        }

    var quoteId: String? = null
    var quoteRef: QuoteRef? = null

    /**
     * Also pushed to the input field, and passed with replies in submitPost.
     */
    var sessionId: String? = null
        set(value) {
            field = value
            inputField.sessionId = field
        }
    var onPostAnnotation: (() -> Unit)? = null

    /**
     * Held in a field so updatePrivacyButton can cancel any pending load for this same instance
     * before starting another. Failed loads leave the background cleared.
     */
    private val privacyImageTarget = object : Target {
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            bitmap?.let { bmp ->
                privacyButton.setBackgroundCompat(BitmapDrawable(resources, bmp.roundCorners(0f, 0)))
            }
        }
    }

    /**
     * The layout must be inflated first, because the synthetic view references below resolve
     * against it.
     */
    init {
        inflate(context, layout.view_input_accessory, this)

        inputField.setOnFocusChangeListener(FocusChangeHandler())
        inputField.setHint(string.catalog_enter_annotation_hint_placeholder)

        send_button.setOnClickListener(this::onSendClick)
        privacyButton.setOnClickListener(this::onPrivacyClick)
        cancel_button.setOnClickListener(this::onCancelClick)
    }

    /**
     * Empty text posts nothing, but input is still reset, so tapping send also leaves reply mode.
     */
    private fun onSendClick(v: View) {
        val commentText = inputField.text
        if(commentText.isNotEmpty()) {
            submitPost()
        }
        resetInput()
    }

    private fun onPrivacyClick(v: View) {
        showPrivacyPicker()
    }

    /**
     * Only the cancel button is hidden here; send and privacy visibility stay as the last focus
     * change left them.
     */
    private fun onCancelClick(v: View) {
        resetInput()
        cancel_button.visibility = View.GONE
    }

    /**
     * Passed to the input field's focus listener. Gaining focus shows send and cancel, and shows
     * privacy only when not replying. Losing focus hides all three.
     */
    private inner class FocusChangeHandler : (Boolean) -> Unit {
        override fun invoke(hasFocus: Boolean) {
            @Suppress("RedundantExplicitType")
            val visibility: Int = if(hasFocus) View.VISIBLE else View.GONE
            send_button.visibility = visibility
            updatePrivacyButton()
            privacyButton.visibility = if(hasFocus && annotationId == null) View.VISIBLE else View.GONE
            cancel_button.visibility = if(hasFocus) View.VISIBLE else View.GONE
        }
    }

    /**
     * Enters reply mode for a non-null id and returns to new-annotation mode for null. The cancel
     * button is shown either way. The author name comes from the current store state at call time.
     */
    fun setAnnotationReplyTo(annotationId: String? = null, replyTarget: String? = null) {
        this.annotationId = annotationId
        privacyButton.visibility = if(annotationId == null) View.VISIBLE else View.GONE
        replying_label.visibility = if(annotationId != null) View.VISIBLE else View.GONE
        val annotationAuthor = store.state.annotations.annotations[annotationId]?.user?.name
        replying_label.text = context.getString(string.catalog_annotation_replying_label_replying_format_string, annotationAuthor)
        inputField.setHint(if(annotationId == null) string.catalog_enter_annotation_hint_placeholder else string.catalog_enter_reaction_hint_placeholder)

        cancel_button.visibility = View.VISIBLE
        inputField.setReplyTarget(replyTarget)
    }

    /**
     * Replies are dispatched directly, with no login check and no onPostAnnotation callback. New
     * annotations need a postingContext; without one, the function returns before dispatching or
     * invoking the callback.
     */
    private fun submitPost() {
        if(annotationId != null) {
            store.dispatch(AnnotationsRequests.PostReply(annotationId!!, inputField.text, sessionId))
        } else {

            val params = AnnotationsRequests.Post.Params(
                quoteId, quoteRef, inputField.text, postingContext ?: return)
            // The flag reflects the last newState. When signed out, the same Enqueue action is
            // handed to RequestLogin to be dispatched later.
            if(authenticated) {
                store.dispatch(OfflineActions.Enqueue(params))
            } else {
                store.dispatch(AuthActions.RequestLogin(
                    OfflineActions.Enqueue(params)
                ))
            }
            onPostAnnotation?.invoke()
        }
    }

    /**
     * Only the EDUCATION and PUBLIC levels open a picker; any other level makes the privacy tap do
     * nothing.
     */
    private fun showPrivacyPicker() {
        when(AppConfig.educationProduct) {
            PrivacyLevel.EDUCATION -> showPrivacyOptions()
            PrivacyLevel.PUBLIC -> showReadingContextPicker()
            else -> {}
        }
    }

    /**
     * Options follow the current context: EducationSolo offers ME; Course offers COURSE and ME;
     * School offers SCHOOL and ME. Any other context gets an empty list.
     */
    private fun showPrivacyOptions() {
        val currentContext = postingContext
        val isCourse = currentContext is PostingContext.Course
        // For example, a School context whose school is loaded as "North High" yields that name.
        // If the school is not loaded yet, the name is "".
        val groupName = when(currentContext) {
            is PostingContext.Course -> course?.name
            is PostingContext.School -> school?.name
            else -> null
        }.orEmpty()
        val builder = PrivacyDialogFragment.PrivacyDialogBuilder()
        // EducationSolo is compared by equality here but matched by type below.
        builder.title = if(currentContext == PostingContext.EducationSolo) {
            context.getString(string.privacy_dialog_title_solo)
        } else {
            context.getString(string.privacy_dialog_title, groupName)
        }
        builder.privacyValues = when {
            currentContext is PostingContext.EducationSolo -> listOf(PrivacyValue.ME)
            isCourse -> listOf(PrivacyValue.COURSE, PrivacyValue.ME)
            currentContext is PostingContext.School -> listOf(PrivacyValue.SCHOOL, PrivacyValue.ME)
            else -> emptyList<PrivacyValue>()
        }
        builder.selectedPrivacyValue = currentContext?.privacyValue
        builder.courseId = (currentContext as? PostingContext.Course)?.courseId
        builder.schoolId = (currentContext as? PostingContext.School)?.schoolId

        val dialog = builder.build()
        dialog.listener = object : PrivacyDialogFragment.OnPrivacySelectedListener {
            override fun onPrivacySelected(privacyValue: PrivacyValue) {
                // currentContext was captured when the dialog opened. Course and School keep their
                // ids and change only the privacy value; any other context is replaced by a Global
                // one.
                postingContext = when(currentContext) {
                    is PostingContext.Course -> currentContext.copy(
                        privacyValue = privacyValue)
                    is PostingContext.School -> currentContext.copy(privacyValue = privacyValue)

                    else -> PostingContext.Global(privacyValue = privacyValue)
                }
            }
        }
        dialog.show(context.supportFragmentManager, null)
    }

    private fun showReadingContextPicker() {
        // Without a form id, no picker is shown, since the selector needs one.
        val formId = formId ?: return
        val currentContext = postingContext
        val fragment = ReadingContextSelectorFragment(
            ReadingContextSelectorFragment.Mode.ANNOTATION, formId, currentContext?.asReadingContext)
        fragment.onSelectedListener = ReadingContextCallback()
        fragment.show(context.supportFragmentManager, null)
    }

    private inner class ReadingContextCallback : (ReadingContext?) -> Unit {
        override fun invoke(readingContext: ReadingContext?) {
            // A dismissed selection (null) or a failed conversion sets postingContext to null,
            // which blocks new posts in submitPost.
            postingContext = readingContext?.asPrivacyPostTargets()?.asAnnotationPostingContext
        }
    }

    override fun newState(state: AppState) {
        // Example: if the form's contexts hold Group entries for ids g1 and g2, and only g1 is
        // loaded in state.groups, readingGroups becomes [g1]. An unknown formId gives an empty
        // list.
        readingGroups = state.forms.readingContexts[formId]
            ?.filterIsInstance<ReadingContext.Group>()
            ?.mapNotNull { group -> state.groups.readingGroups[group.groupId] }
            .orEmpty()

        // Each field is resolved only for its matching context type and is null otherwise; only
        // showPrivacyOptions reads them, for the dialog title.
        course = (postingContext as? PostingContext.Course)?.courseId?.let { state.courses.courses[it] }
        school = (postingContext as? PostingContext.School)?.schoolId?.let{ state.schools.schools[it] }
        updatePrivacyButton()

        authenticated = state.auth.id != null
    }

    /**
     * The text, any pending image load and the background are cleared first, so no stale label or
     * late bitmap from a previous context survives. If the referenced course, school or group is
     * missing, the button stays blank.
     */
    private fun updatePrivacyButton() {
        privacyButton.text = ""
        imageLoader.cancelRequest(privacyImageTarget)
        privacyButton.setBackgroundCompat(null)
        val imageSize = resources.getDimensionPixelSize(dimen.photo_thumb_size)
        // A Course context with privacy ME skips the first branch and falls through to the generic
        // label-and-icon branch, and the same goes for School and Group.
        when {
            postingContext is PostingContext.Course &&
                    postingContext?.privacyValue == PrivacyValue.COURSE -> {
                // Read from store.state rather than the course field, which newState updates only
                // after the context is known.
                val course = store.state.courses.courses[(postingContext as PostingContext.Course).courseId] ?: return
                privacyButton.text = course.name
                imageLoader
                    .load(ImageUrls.withWidth(course.imageUrlOrDefault, imageSize))
                    .into(privacyImageTarget)
            }
            postingContext is PostingContext.School
                && postingContext?.privacyValue == PrivacyValue.SCHOOL -> {
                val school= store.state.schools.schools[(postingContext as PostingContext.School).schoolId] ?: return
                privacyButton.text = school.name
                imageLoader
                    .load(ImageUrls.withWidth(school.imageUrlOrDefault, imageSize))
                    .into(privacyImageTarget)
            }
            postingContext is PostingContext.Group
                && postingContext?.privacyValue == PrivacyValue.GROUP -> {
                // This depends on readingGroups, so the button stays blank until a newState has
                // loaded the group.
                val group = readingGroups.find {
                    it.id == (postingContext as PostingContext.Group).groupId } ?: return
                privacyButton.text = group.name
                imageLoader
                    .load(ImageUrls.withWidth(group.imageUrlOrDefault, imageSize))
                    .into(privacyImageTarget)
            }
            // This fallback covers every other non-null privacy value. It shows that value's label
            // and its icon tinted with the primary text color, with no remote image.
            postingContext?.privacyValue != null -> {
                val privacyValue = postingContext?.privacyValue ?: return
                privacyButton.text = context.getString(privacyValue.labelId)
                privacyButton.setBackgroundCompat(AppCompatResources.getDrawable(context, privacyValue.icon)?.tint(
                    ContextCompat.getColor(context, color.glTextPrimary)))
            }
        }
    }

    /**
     * Disables the whole view and each input control individually, and records the flag for later
     * hint resets.
     */
    fun setArchived(value: Boolean) {
        archived = value
        inputField.setHint(if(value) {
            string.catalog_enter_annotation_no_posting_hint_placeholder
        } else {
            string.catalog_enter_annotation_hint_placeholder
        })

        isEnabled = !value
        inputField.isEnabled = !value
        inputField.editText.isEnabled = !value
        inputField.audioButton.isEnabled = !value
        inputField.photoButton.isEnabled = !value
    }

    /**
     * Call once per subscription and pair with detachFromStore. The audio binding uses the given
     * owner's lifecycle.
     */
    fun attachToLifecycle(owner: LifecycleOwner) {
        store.subscribe(this)

        inputField.bindAudio(owner, AudioRequests.From.QUOTE_PAGE, AudioRequests.Type.ANNOTATION,
            object : AudioView.RecordListener {
            override fun cancel() {
                inputField.collapse()
                store.dispatch(AudioActions.ClearAudioContent())
            }

            // The content captures the posting context, quote and reply target as they are when
            // the recording is saved, not when it is sent.
            override fun onRecordSaved(fileName: String) {
                val content = AudioContent.Annotation(
                    postingContext?.asReadingContext,
                    filename = fileName, quoteId = quoteId, annotationId = annotationId,
                    state = AudioContent.State.RECORDED)
                store.dispatch(AudioActions.SetAudioContent(content))
                inputField.showAudioSendButton(content)
            }
        })
    }

    /**
     * Leaves reply mode and restores the hint, but leaves postingContext and button visibility
     * unchanged.
     */
    fun resetInput() {
        inputField.clearInput()
        annotationId = null
        replying_label.text = ""
        replying_label.visibility = View.GONE
        inputField.setHint(if(archived) {
            string.catalog_enter_annotation_no_posting_hint_placeholder
        } else {
            string.catalog_enter_annotation_hint_placeholder
        })
    }

    fun setAudioEnabled(enabled: Boolean) {
        inputField.setAudioEnabled(enabled)
    }

    /**
     * Detaches the input field before unsubscribing, so no newState arrives after this returns.
     */
    fun detachFromStore() {
        inputField.onDetach()
        store.unsubscribe(this)
    }
}
