/*
 * Shows a bottom sheet for text shared into the host activity and uploads the first web URL found
 * in it as an article. If the store has no auth id, the upload action goes to a login request
 * instead of being dispatched. The sheet then watches the store, and once a form's article source
 * matches the URL it switches to a finished state and schedules its own dismissal. Any dismissal
 * also finishes the host activity, and onStop clears pending handler callbacks.
 */
package app.share

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garvira.android.R
import app.binding.MotionCoverBinding
import app.core.AppComponent
import com.garvira.android.extensions.createDeepLinkPendingIntent
import com.garvira.android.extensions.setSlug
import com.garvira.android.extensions.setUserId
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Shelf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ShareSheetFragment : BottomSheetDialogFragment(), AppComponent {
    private var binding: MotionCoverBinding? = null
    /**
     * Holds the delayed dismissal posted by renderProps; onStop removes it so it cannot fire after
     * the fragment stops.
     */
    private val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = MotionCoverBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Closing the sheet in any way, whether by timeout, tap or button, also ends the host
        // activity.
        activity?.finish()
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.motionRoot?.setOnClickListener { onRootClicked(it) }
        val intent = activity?.intent ?: Intent()

        val input = intent.getStringExtra(Intent.EXTRA_TEXT)
        // With no shared text there is nothing to upload, so the sheet closes at once.
        if (input == null) {
            dismiss()
            return
        }

        val matcher = Patterns.WEB_URL.matcher(input)
        val url = if (matcher.find()) matcher.group() else null
        // Without a URL, a toast is dispatched and the method returns before the cancel button or
        // the store subscription is set up.
        if (url == null) {
            store.dispatch(FeedbackAction.ShowToast(resources.getString(R.string.share_no_link_found), 1))
            return
        }

        if (intent.action == Intent.ACTION_SEND && intent.hasExtra(Intent.EXTRA_TEXT)) {
            val action = FormsRequests.UploadArticle(url)
            // A null auth id means the upload action is wrapped in RequestLogin rather than
            // dispatched directly.
            if (store.state.auth.id == null) {
                store.dispatch(AuthActions.RequestLogin(action, context))
            } else {
                store.dispatch(action)
            }

            binding?.progressBar?.visibility = View.VISIBLE
            binding?.titleText?.text = getString(R.string.share_uploading)
        }

        binding?.firstButton?.setOnClickListener { onCancelClicked(it) }

        // Switch to the saved state once the shared link shows up among the uploaded forms.
        connect(
            store,
            this,
            { s -> Props.fromState(s, url) },
            { props, _ -> if (props.isUploaded) renderProps(props) }
        )
    }

    private fun renderProps(props: Props) {
        binding?.run {
            motionRoot.transitionToEnd()
            titleText.text = getString(R.string.share_uploaded_title)
            secondButton.text = getString(R.string.share_open_shelf)
            firstButton.text = getString(R.string.share_close)
            progressBar.visibility = View.INVISIBLE
            secondButton.setOnClickListener { onSendClicked(props, it) }
        }

        // Closes the sheet after SHARE_SHEET_TIMEOUT (5000 ms) unless it was already dismissed.
        handler.postDelayed({ dismissAfterTimeout() }, SHARE_SHEET_TIMEOUT)
    }

    private fun onSendClicked(props: Props, view: View) {
        val extras = Bundle()
                .setSlug(Shelf.Slug.SAVED_ARTICLES)
                .setUserId(props.userId)

        // Opens the saved-articles shelf for props.userId through a deep-link pending intent, then
        // closes the sheet.
        view.context.createDeepLinkPendingIntent(R.id.undressedShelfFragment, extras).send()
        dismiss()
    }

    private fun dismissAfterTimeout() {
        dismiss()
    }

    private fun onRootClicked(view: View) {
        dismiss()
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    companion object {
        const val SHARE_SHEET_TIMEOUT = 5000L
    }

    data class Props(
            val userId: String?,
            val isUploaded: Boolean
    ) {
        companion object {
            fun fromState(state: AppState, url: String): Props {
                // isUploaded is true when any stored form's article source equals url exactly, and
                // userId comes from currentUser rather than auth.id.
                val isUploaded = state.forms.objects.values.find { url == it.article?.source } != null
                return Props(state.currentUser?.id, isUploaded)
            }
        }
    }
}
