/*
 * Builds a screen for writing a feed post, either a new post or an edit of an existing one, with
 * optional recorded audio in place of text. mapStateToProps picks the group, course or school that
 * matches the feed type, plus the user image and any existing post content, into Props. render
 * then binds the toolbar privacy icon and title, the user image, the prefilled text and the audio
 * recorder. The toolbar's post action sends either an audio upload, an update or a new post
 * request, then navigates back. privacyValue and audioContent are fragment state that render and
 * the menu handler read.
 */
package com.garvira.android.features.feed.fragments

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.lifecycleScope
import app.core.AppConfig
import app.core.AppHolder
import com.garvira.android.extensions.circleCrop
import com.garvira.android.extensions.getFeedItemId
import com.garvira.android.extensions.getFeedType
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.Course
import com.garvira.android.models.FeedType
import com.garvira.android.models.Group
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.School
import com.garvira.android.models.UserContent
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.GarviraEditText
import com.garvira.android.ui.InputFieldWithReactions
import com.garvira.android.ui.PrivacyDialogFragment
import com.garvira.android.ui.base.StoreFragment
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Target
import com.squareup.picasso.Picasso
import app.image.ImageUrls as ImageUrlBuilder
import com.garvira.android.R

class PostToFeedFragment : StoreFragment<PostToFeedFragment.Props>(
    contentLayoutId = R.layout.fragment_post_to_feed
), TextWatcher {
    /**
     * render compares these fields against the previous Props by equality, so the user image and
     * text are rebound only when the values actually change.
     */
    data class Props(
        val readingGroup: Group?,
        val course: Course?,
        val school: School?,
        val userImageUrl: String?,
        val sourceContent: UserContent?
    )

    /**
     * Re-read from arguments on each access; non-null means an existing post is being edited
     * rather than a new one created.
     */
    private val postId get() = arguments?.getFeedItemId()
    /**
     * checkNotNull throws IllegalStateException when the arguments hold no feed type, so the
     * fragment cannot run without one.
     */
    private val feedType get() = checkNotNull(arguments?.getFeedType())
    /**
     * Starts from the product default, then onCreate replaces it with the feed type's default.
     */
    private var privacyValue = AppConfig.educationProduct.privacyValue
    /**
     * Set only by the record listener in render; when non-null the post action uploads this audio
     * and ignores the typed text.
     */
    private var audioContent: AudioContent? = null

    /**
     * Kept in a field so bindToolbar can pass the same instance to cancelRequest and drop an
     * earlier privacy-icon load before starting a new one.
     */
    private val imageTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
            // The load can finish after the view is destroyed; returning early then avoids
            // touching a missing toolbar.
            val view = view ?: return
            val menu = view.findViewById<Toolbar>(R.id.toolbar)?.menu
            val privacyItem = menu?.findItem(R.id.privacy)
            privacyItem?.icon = BitmapDrawable(view.resources, bitmap.circleCrop(0f, 0))
        }

        override fun onPrepareLoad(drawable: Drawable?) {
        }

        override fun onBitmapFailed(e: Exception?, drawable: Drawable?) {
        }
    }

    private fun handleMenuItem(item: MenuItem, props: Props): Boolean {
        // Returns true without acting when the view or input text is missing, so the click counts
        // as handled.
        val view = view ?: return true
        val text = view.findViewById<InputFieldWithReactions>(R.id.inputField)?.text ?: return true
        when (item.itemId) {
            R.id.post -> {
                val audio = audioContent
                // Audio wins over text: with a recording present, only UploadAudio is dispatched.
                if (audio != null) {
                    store.dispatch(
                        AudioRequests.UploadAudio(
                            audio,
                            AudioRequests.From.POST_TO_FEED,
                            null
                        )
                    )
                } else {
                    val postId = postId
                    // With a postId the typed text replaces that post's text; otherwise a new post
                    // is created with the current feed type and privacy value.
                    val postRequest = if (postId != null) {
                        FeedRequests.UpdateFeedPost(postId, text.toString())
                    } else {
                        FeedRequests.PostToFeed(feedType, text.toString(), privacyValue)
                    }
                    store.dispatch(postRequest)
                }
                navigateBack()
            }
            // Group feeds never open the picker, but the click is still reported as handled.
            R.id.privacy -> if (feedType !is FeedType.Group) {
                showPrivacyPicker(props)
            }
            else -> return false
        }
        return true
    }

    private fun bindToolbar(view: View, props: Props) {
        // Nothing to bind when the toolbar or privacy item is missing.
        val privacyItem = view.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.privacy) ?: return

        AppHolder.imageLoader.cancelRequest(imageTarget)

        // Only GROUP, COURSE and SCHOOL can show an entity image; any other value, or a missing
        // entity, falls through to the tinted resource icon.
        val imageUrl = when (privacyValue) {
            PrivacyValue.GROUP -> props.readingGroup?.imageUrlOrDefault
            PrivacyValue.COURSE -> props.course?.imageUrlOrDefault
            PrivacyValue.SCHOOL -> props.school?.imageUrlOrDefault
            else -> null
        }

        if (imageUrl != null) {
            // The tint is cleared so the loaded photo shows in its own colours instead of being
            // tinted.
            MenuItemCompat.setIconTintList(privacyItem, null)
            val imageSize = resources.getDimensionPixelSize(R.dimen.privacy_icon_size)
            AppHolder.imageLoader.load(ImageUrlBuilder.withWidth(imageUrl, imageSize)).into(imageTarget)
        } else {
            MenuItemCompat.setIconTintList(
                privacyItem,
                AppCompatResources.getColorStateList(requireContext(), R.color.privacy_icon_tint)
            )
            privacyItem.icon =
                AppCompatResources.getDrawable(requireContext(), privacyValue.icon20ResId)
        }

        // Example: privacyValue is COURSE but props.course is null, so the title falls back to the
        // string from privacyValue.labelId.
        val title = when (privacyValue) {
            PrivacyValue.GROUP -> props.readingGroup?.name
            PrivacyValue.COURSE -> props.course?.name
            PrivacyValue.SCHOOL -> props.school?.name
            else -> null
        } ?: getString(privacyValue.labelId)
        privacyItem.title = title
    }

    private fun setPrivacyValue(value: PrivacyValue) {
        // Only a real change calls invalidateStore, so choosing the current value again does
        // nothing.
        if (privacyValue != value) {
            privacyValue = value
            invalidateStore()
        }
    }

    private fun showPrivacyPicker(props: Props) {
        val dialogTitle = when (feedType) {
            is FeedType.Course -> getString(R.string.privacy_picker_title_named, props.course?.name ?: "")
            is FeedType.School -> getString(R.string.privacy_picker_title_named, props.school?.name ?: "")
            else -> getString(R.string.privacy_picker_title)
        }

        // Course feeds offer only COURSE and ME, school feeds only SCHOOL and ME; all other feed
        // types use the product's allowed list.
        val privacyValues = when (feedType) {
            is FeedType.Course -> listOf(
                PrivacyValue.COURSE,
                PrivacyValue.ME
            )
            is FeedType.School -> listOf(
                PrivacyValue.SCHOOL,
                PrivacyValue.ME
            )
            else -> AppConfig.educationProduct.allowedPrivacyValues
        }

        PrivacyDialogFragment.PrivacyDialogBuilder().apply {
            title = dialogTitle
            this.privacyValues = privacyValues
            selectedPrivacyValue = privacyValue
            courseId = (feedType as? FeedType.Course)?.courseId
            schoolId = (feedType as? FeedType.School)?.schoolId
        }.build()
            .apply {
                listener = object : PrivacyDialogFragment.OnPrivacySelectedListener {
                    // Goes through setPrivacyValue so the toolbar is rebound only when the chosen
                    // value differs.
                    override fun onPrivacySelected(privacyValue: PrivacyValue) = setPrivacyValue(privacyValue)
                }
                dismissListener = object : PrivacyDialogFragment.OnDismissListener { override fun onDismiss() {
                    // After the dialog closes, the soft keyboard is set to stay visible so typing
                    // can continue.
                    this@PostToFeedFragment.activity?.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    )
                } }
            }
            .show(childFragmentManager, null)
    }

    /**
     * Called on each text change; the post item is enabled only while the input holds at least one
     * character.
     */
    private fun updatePostButton() {
        val view = view ?: return
        val postButton = view.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.post)
        postButton?.isEnabled = view.findViewById<InputFieldWithReactions>(R.id.inputField).text.isNotEmpty()
    }

    override fun mapStateToProps(state: AppState): Props {
        // Each lookup runs only for its matching FeedType subtype and yields null otherwise, as it
        // also does when the id is not in the state map.
        val group = feedType.let {
            if (it is FeedType.Group) state.groups.readingGroups[it.groupId] else null
        }
        val course = feedType.let {
            if (it is FeedType.Course) state.courses.courses[it.courseId] else null
        }
        val school = feedType.let {
            if (it is FeedType.School) state.schools.schools[it.schoolId] else null
        }
        val user = state.currentUser
        // Only when editing is the existing feed item looked up, to prefill its content.
        val feedItem = postId?.let { state.feeds.feedItems[it] }
        return Props(
            readingGroup = group,
            course = course,
            school = school,
            userImageUrl = user?.image,
            sourceContent = feedItem?.content
        )
    }

    override fun render(props: Props, oldProps: Props?) {
        val view = view ?: return

        bindToolbar(view, props)
        // The listener is replaced on every render so handleMenuItem sees the latest props.
        view.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            handleMenuItem(item, props)
        }

        if (props.userImageUrl != oldProps?.userImageUrl) {
            // Any pending load into the image view is cancelled first, so a slower earlier URL
            // cannot overwrite the new one.
            AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.userImage))
            val imageUrl = props.userImageUrl
            if (imageUrl != null) {
                val imageSize = resources.getDimensionPixelSize(R.dimen.user_image_size)
                AppHolder.imageLoader.load(ImageUrlBuilder.withWidth(imageUrl, imageSize))
                    .into(view.findViewById<CircleImageView>(R.id.userImage))
            } else {
                // A null URL clears the image rather than leaving the previous user's picture.
                view.findViewById<CircleImageView>(R.id.userImage).setImageResource(0)
            }
        }

        if (props.sourceContent != oldProps?.sourceContent) {
            // Only text content is copied in, joining the segments with no separator, e.g. "Hi "
            // and "there" give "Hi there"; any other content type gives an empty field.
            val text = when (val content = props.sourceContent) {
                is UserContent.Text -> content.value.joinToString("") { it.text }
                else -> ""
            }
            // Runs only when the source content changes, so later renders do not overwrite what
            // the user typed; setting the text also triggers onTextChanged and updates the post
            // button.
            view.findViewById<InputFieldWithReactions>(R.id.inputField)
                .findViewById<GarviraEditText>(R.id.editText)
                .setText(text)
        }

        val audioView = view.findViewById<InputFieldWithReactions>(R.id.inputField)
        audioView.bindAudio(
            this,
            AudioRequests.From.POST_TO_FEED,
            AudioRequests.Type.POST_TO_FEED,
            object : AudioView.RecordListener {
                // Cancelling collapses the recorder, clears the audio in the store and in
                // audioContent, and disables posting even if text is present.
                override fun cancel() {
                    audioView.collapse()
                    store.dispatch(AudioActions.ClearAudioContent())
                    view.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.post)?.isEnabled = false
                    audioContent = null
                }

                // The saved recording captures the feed type and privacy value as they are at that
                // moment; a later privacy change does not update this content.
                override fun onRecordSaved(fileName: String) {
                    val content = AudioContent.FeedPost(
                        feedType = feedType,
                        privacyValue = privacyValue,
                        filename = fileName,
                        state = AudioContent.State.RECORDED
                    )
                    store.dispatch(AudioActions.SetAudioContent(content))
                    // Posting is enabled for a saved recording regardless of the text field.
                    view.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.post)?.isEnabled = true
                    audioContent = content
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before any view exists, setting the feed type's default privacy.
        setPrivacyValue(feedType.getDefaultPostPrivacyValue())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)
        // The privacy choice is hidden when editing, since an update request sends only the post
        // id and text.
        view.findViewById<Toolbar>(R.id.toolbar).menu?.findItem(R.id.privacy)?.isVisible = postId == null

        val inputField = view.findViewById<InputFieldWithReactions>(R.id.inputField)
        inputField.bindAudio(
            this,
            AudioRequests.From.POST_TO_FEED,
            AudioRequests.Type.POST_TO_FEED
        )
        // The fragment itself is the text watcher; only onTextChanged acts, by refreshing the post
        // button.
        inputField.findViewById<GarviraEditText>(R.id.editText).addTextChangedListener(this)
        inputField.setHint(R.string.post_to_feed_hint)
        inputField.setMultiLine()

        // Focus is requested once the view lifecycle reaches STARTED, and the coroutine is
        // cancelled with the view.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            inputField.focusInput()
        }
    }

    override fun onDestroyView() {
        // Called before super so the input field is still reachable through view.
        view?.findViewById<InputFieldWithReactions>(R.id.inputField)?.onDetach()
        super.onDestroyView()
    }

    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        updatePostButton()
    }
}
