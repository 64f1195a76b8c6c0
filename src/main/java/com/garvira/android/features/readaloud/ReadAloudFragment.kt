/*
 * Shows one read-aloud with a paged list of its replies, and lets the user post, edit and delete
 * replies, open the reader at the read-aloud's start sentence, or delete the read-aloud itself.
 * onCreate builds the nested EpoxyController, whose callbacks lead back into this fragment. It
 * also registers listeners for results from the reply input dialog. onViewCreated then dispatches
 * a fetch for the read-aloud. Two mapStateToProps methods read the shared store state: the
 * fragment's feeds the toolbar and menu, and the controller's feeds the header and footer. Reply
 * changes all work the same way: dispatch a request to the store, await it in the view lifecycle
 * scope, then report the outcome in a Snackbar.
 */
package com.garvira.android.features.readaloud

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.BookCell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getReadAloudId
import com.garvira.android.extensions.getReadAloudReplyId
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.setReadAloudId
import com.garvira.android.extensions.setReadAloudReplyId
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadAloudReply
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.UserContent
import com.garvira.android.ui.UserContentInputDialogFragment
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyRecyclerFragment
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.features.readaloud.ReadAloudReplyCell as ReplyCell
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The fragment is driven by Props that mapStateToProps derives from store state; render uses them
 * for the toolbar title and the menu actions.
 */
class ReadAloudFragment :
    EpoxyRecyclerFragment<ReadAloudFragment.Props>(R.layout.fragment_read_aloud) {

    data class Props(
        val title: String?,
        val formId: String?,
        val startSentenceId: Int?
    )

    /**
     * Builds the list: header models, one paged cell per reply id, then footer models. Reply
     * actions are not handled here; the controller forwards them to the fragment through the
     * onDeleteReplyClick and onEditReplyClick callbacks.
     */
    class EpoxyController(
        owner: LifecycleOwner,
        private val readAloudId: String,
        private val readingContext: ReadingContext?,
        private val getContext: () -> Context?,
        private val onDeleteReplyClick: (replyId: String) -> Unit,
        private val onEditReplyClick: (reply: ReadAloudReply) -> Unit
    ) : BaseConnectedPagedEpoxyController<EpoxyController.Props, String>(owner) {

        data class Props(
            val formId: String?,
            val totalReplyCount: RelativeCount?
        )

        override fun addHeaderModels(numPagedModels: Int) {
            super.addHeaderModels(numPagedModels)

            /**
             * Reads props once, so every check below uses the same snapshot.
             */
            val props = props
            SpacerModel(heightResId = R.dimen.spacing_small).addTo(this)
            ReadAloudContainerCell(
                owner,
                ReadAloudContainerArgs(
                    readAloudId = readAloudId,
                    readingContext = readingContext
                )
            ).addTo(this)

            /**
             * The book cell and its spacer are added only once the read-aloud in state has a form
             * id.
             */
            props.formId?.let { formId ->
                SpacerModel(heightResId = R.dimen.spacing_medium).addTo(this)

                BookCell.BookCellItem(
                    owner,
                    BookCell.CellData.Form(formId)
                ).addTo(this)
            }

            SpacerModel(
                heightDp = 1f,
                backgroundResId = R.color.divider
            ).addTo(this)

            /**
             * The count section and the empty placeholder appear only when a total count is known.
             * If getContext returns null, the section title is null.
             */
            props.totalReplyCount?.let { totalCount ->
                SectionMedium.SectionMediumModel(
                    SectionMedium.Data(
                        title = getContext()?.resources?.getQuantityString(
                            R.plurals.replies,
                            totalCount.value,
                            totalCount.value
                        )
                    )
                ).addTo(this)

                if (totalCount.hasNone) {
                    EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                        EmptyDataSourcePlaceholder.Data(
                            subtitleResId = R.string.no_replies_yet,
                            imageResId = R.drawable.empty_comments
                        )
                    ).addTo(this)
                }
            }
        }

        override fun addFooterModels(numPagedModels: Int) {
            val props = props
            // A loading cell is added only when hasMoreThan(numPagedModels) reports true. While
            // the count is null, no loading cell appears.
            if (props.totalReplyCount?.hasMoreThan(numPagedModels) == true) {
                LoadingCell().addTo(this)
            }
            SpacerModel(heightResId = R.dimen.spacing_medium).addTo(this)
            // The base footer models are added after this controller's spacer, so they end up
            // last.
            super.addFooterModels(numPagedModels)
        }

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
            return DataSources.instance.readAloudReplies(owner, readAloudId)
        }

        /**
         * Paged items are reply ids. A null item fails checkNotNull and throws. The edit callback
         * forwards the ReadAloudReply it receives, while delete uses the id captured here.
         */
        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            checkNotNull(item)
            return ReplyCell.Model(
                owner,
                ReplyCell.Data(item).apply {
                    onEdit = { onEditReplyClick(it) }
                    onDelete = { onDeleteReplyClick(item) }
                }
            )
        }

        /**
         * Both fields stay null until the read-aloud and its replies are present in state.
         */
        override fun mapStateToProps(state: AppState): Props {
            val readAlouds = state.readAlouds
            val readAloud = readAlouds.byId[readAloudId]
            val replies = readAlouds.repliesForReadAloud[readAloudId]

            return Props(
                formId = readAloud?.formId,
                totalReplyCount = replies?.totalCount
            )
        }
    }

    /**
     * The listeners are kept as fields so that the same instances are registered in onCreate.
     */
    private val newReplyInputListener = FragmentResultListener { _, bundle ->
        onNewReplyResult(bundle)
    }

    private val editReplyInputListener = FragmentResultListener { _, bundle ->
        onEditReplyResult(bundle)
    }

    /**
     * If the bundle holds no result, nothing is dispatched. The coroutine belongs to the view
     * lifecycle, so it is cancelled when the view is destroyed.
     */
    private fun onNewReplyResult(bundle: Bundle) {
        UserContentInputDialogFragment.getResult(bundle)?.let { userContent ->
            viewLifecycleOwner.lifecycleScope.launch {
                val request = ReadAloudsRequests.PostReply(
                    readAloudId = readAloudId,
                    content = userContent
                )
                // The request is dispatched first and then awaited. If the awaited completion
                // throws, the error branch below runs.
                store.dispatch(request)
                try {
                    request.awaitCompletion()
                    // The view may be gone by the time the request completes, so the Snackbar is
                    // shown only when it still exists.
                    view?.let { view ->
                        Snackbar.make(
                            view,
                            R.string.post_reply_success,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                } catch (exception: Exception) {
                    // Cancellation, for example when the view is destroyed mid-request, shows no
                    // error message.
                    if (exception !is CancellationException) {
                        view?.let { view ->
                            Snackbar.make(
                                view,
                                R.string.post_reply_error,
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * The reply id comes from the client data that requestEditReplyInput put into the dialog. If
     * it is missing, checkNotNull throws.
     */
    private fun onEditReplyResult(bundle: Bundle) {
        UserContentInputDialogFragment.getResult(bundle)?.let { userContent ->
            val replyId = checkNotNull(
                UserContentInputDialogFragment
                    .getClientData(bundle)
                    ?.getReadAloudReplyId()
            )

            viewLifecycleOwner.lifecycleScope.launch {
                val request = ReadAloudsRequests.UpdateReply(
                    readAloudId = readAloudId,
                    readAloudReplyId = replyId,
                    content = userContent
                )
                store.dispatch(request)
                try {
                    request.awaitCompletion()
                    // Editing shows the same success and error strings as posting a new reply.
                    view?.let { view ->
                        Snackbar.make(
                            view,
                            R.string.post_reply_success,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                } catch (exception: Exception) {
                    if (exception !is CancellationException) {
                        view?.let { view ->
                            Snackbar.make(
                                view,
                                R.string.post_reply_error,
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * The message is formatted with the current title, which may be null. On confirm, the delete
     * request is dispatched without being awaited, and navigation goes back at once.
     */
    private fun showDeleteDialog(props: Props) {
        val context = context ?: return
        AlertDialog.Builder(context).apply {
            setTitle(R.string.delete_quote_question)
            setMessage(
                context.getString(
                    R.string.delete_quote_condition_body,
                    props.title
                )
            )
            setPositiveButton(R.string.delete) { _, _ ->
                store.dispatch(ReadAloudsRequests.Delete(readAloudId))
                navigateBack()
            }
            setNegativeButton(R.string.cancel, null)
        }.create().show()
    }

    /**
     * Runs only after the confirmation dialog. On failure it reuses the post_reply_error string.
     */
    private fun deleteReply(replyId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val request = ReadAloudsRequests.DeleteReply(
                readAloudId = readAloudId,
                readAloudReplyId = replyId
            )
            store.dispatch(request)
            try {
                request.awaitCompletion()
                view?.let { view ->
                    Snackbar.make(
                        view,
                        R.string.delete_reply_success,
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            } catch (exception: Exception) {
                if (exception !is CancellationException) {
                    view?.let { view ->
                        Snackbar.make(
                            view,
                            R.string.post_reply_error,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate. createEpoxyController reads it, so calling that before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var epoxyController: EpoxyController

    /**
     * The arguments are read on every access. If no id is present, checkNotNull throws, so the
     * fragment needs arguments built by createArguments.
     */
    private val readAloudId: String
        get() = checkNotNull(arguments?.getReadAloudId())

    private val readingContext: ReadingContext?
        get() = arguments?.getReadingContext()

    override fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(R.id.recycler_view)
    }

    override fun createEpoxyController(): EpoxyController {
        return epoxyController
    }

    /**
     * Returns true only for the two handled items, so other menu items keep their default
     * handling.
     */
    private fun onMenuItemSelected(props: Props, menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.open_reader -> {
                openReaderAtSentence(props)
                true
            }
            R.id.delete -> {
                showDeleteDialog(props)
                true
            }
            else -> false
        }
    }

    /**
     * Returns without opening anything if the context, formId or startSentenceId is missing, which
     * is the case until the read-aloud and its start quote are in state.
     */
    private fun openReaderAtSentence(props: Props) {
        val context = context ?: return
        ReaderActivity.openAtPosition(
            context,
            props.formId ?: return,
            ReaderPosition.Sentence(
                props.startSentenceId ?: return,
                source = ReaderPosition.Source.Navigation
            ),
            readingContext
        )
    }

    /**
     * Only text replies can be edited; the check throws for any other content type. The text
     * pieces are joined into one string to prefill the input. The reply id goes into clientData so
     * that onEditReplyResult can recover it.
     */
    private fun requestEditReplyInput(reply: ReadAloudReply) {
        check(reply.content is UserContent.Text)
        reply.content.let { userContent ->
            UserContentInputDialogFragment.newInstance(
                requestKey = EDIT_REPLY_INPUT_REQUEST_KEY,
                textHintResId = R.string.reply,
                textInput = userContent.value.joinToString(separator = "") { char -> char.text },
                audioFrom = AudioRequests.From.READ_ALOUD,
                audioType = AudioRequests.Type.READ_ALOUD_REPLY,
                clientData = Bundle().apply {
                    setReadAloudReplyId(reply.readAloudReplyId)
                }
            ).show(childFragmentManager, null)
        }
    }

    /**
     * A new reply carries no client data and no prefilled text. Its result comes back under
     * NEW_REPLY_INPUT_REQUEST_KEY.
     */
    private fun showNewReplyInput() {
        UserContentInputDialogFragment.newInstance(
            requestKey = NEW_REPLY_INPUT_REQUEST_KEY,
            textHintResId = R.string.reply,
            audioFrom = AudioRequests.From.READ_ALOUD,
            audioType = AudioRequests.Type.READ_ALOUD_REPLY
        ).show(childFragmentManager, null)
    }

    /**
     * Asks for confirmation before deleting a reply. Does nothing if the fragment has no context.
     */
    private fun requestReplyDeletionConfirmation(replyId: String) {
        val context = context ?: return
        AlertDialog.Builder(context).apply {
            setTitle(R.string.delete_reply)
            setMessage(R.string.delete_reply_body)
            setPositiveButton(R.string.delete) { _, _ ->
                deleteReply(replyId)
            }
            setNegativeButton(R.string.cancel, null)
        }.create().show()
    }

    /**
     * startSentenceId is found by looking up the read-aloud's startQuoteId among the quotes in the
     * namespace for this readingContext. If either the read-aloud or the quote is missing, it
     * stays null.
     */
    override fun mapStateToProps(state: AppState): Props {
        val readAlouds = state.readAlouds
        val readAloud = readAlouds.byId[readAloudId]

        val quotes = state.quotes
        val quote = quotes.ns(readingContext).quotesById[readAloud?.startQuoteId]

        return Props(
            title = readAloud?.title,
            formId = readAloud?.formId,
            startSentenceId = quote?.sentenceId
        )
    }

    /**
     * The menu listener is reset on every render so that it closes over the latest props.
     */
    override fun render(props: Props, previousProps: Props?) {
        view?.let { view ->
            view.findViewById<Toolbar>(R.id.toolbar).apply {
                // Shows an empty title until the read-aloud is loaded.
                title = props.title ?: ""
                setOnMenuItemClickListener { menuItem ->
                    onMenuItemSelected(props, menuItem)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The arguments are read once here and passed into the controller's constructor.
        val readAloudId = readAloudId
        val readingContext = readingContext

        epoxyController = EpoxyController(
            owner = this,
            readAloudId = readAloudId,
            readingContext = readingContext,
            getContext = { context },
            onDeleteReplyClick = {
                requestReplyDeletionConfirmation(it)
            },
            onEditReplyClick = {
                requestEditReplyInput(it)
            }
        )
        // Builds the models once up front, before any state has arrived.
        epoxyController.requestModelBuild()

        // The dialogs are shown on childFragmentManager, so their results arrive here. The
        // listeners are tied to this fragment's lifecycle.
        childFragmentManager.setFragmentResultListener(
            NEW_REPLY_INPUT_REQUEST_KEY,
            this,
            newReplyInputListener
        )

        childFragmentManager.setFragmentResultListener(
            EDIT_REPLY_INPUT_REQUEST_KEY,
            this,
            editReplyInputListener
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)

        view.findViewById<MaterialButton>(R.id.reply).setOnClickListener {
            showNewReplyInput()
        }

        // The block runs once the view lifecycle reaches STARTED.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            store.dispatch(
                ReadAloudsRequests.BatchFetchByIds(
                    readAloudIds = listOf(readAloudId),
                    readingContext = readingContext
                )
            )

            // Open the reply input right away when the arguments ask for it
            if (arguments?.getBoolean(ADD_COMMENT_ON_OPEN) == true) {
                // Removing the flag makes the auto-open happen once. The arguments outlive the
                // view, so without this a recreated view would open the input again.
                arguments?.remove(ADD_COMMENT_ON_OPEN)
                showNewReplyInput()
            }
        }
    }

    companion object {
        private const val ADD_COMMENT_ON_OPEN = "add_comment_on_open"

        private const val NEW_REPLY_INPUT_REQUEST_KEY = "ReadAloudFragment.NewReplyInput"
        private const val EDIT_REPLY_INPUT_REQUEST_KEY = "ReadAloudFragment.EditReplyInput"

        /**
         * The flag is stored only when it is true; when it is absent, getBoolean reads false.
         */
        fun createArguments(
            readAloudId: String,
            readingContext: ReadingContext?,
            addCommentOnOpen: Boolean
        ) = Bundle().apply {
            setReadAloudId(readAloudId)
            setReadingContext(readingContext)
            if (addCommentOnOpen) {
                putBoolean(ADD_COMMENT_ON_OPEN, true)
            }
        }
    }
}
