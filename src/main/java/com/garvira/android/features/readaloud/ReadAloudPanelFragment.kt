/*
 * Hosts a paged list of read-alouds for one form, plus a record button that starts a new
 * read-aloud for it. The companion factory puts the form, segmentation, reading context, title and
 * index into arguments and keeps the two callbacks in fields, and private getters read those
 * arguments back. On resume the fragment dispatches a fetch for the form under the default sort.
 * The nested controller pages item ids from a data source keyed the same way and reads the total
 * count from state. Recording passes an offline check, then the microphone permission, then
 * dispatches the audio content and calls onRecordingStarted.
 */
package com.garvira.android.features.readaloud

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.getSegmentationId
import com.garvira.android.extensions.getSessionId
import com.garvira.android.extensions.getStartSentenceId
import com.garvira.android.extensions.openReadAloudDiscover
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.extensions.setSegmentationId
import com.garvira.android.extensions.setSessionId
import com.garvira.android.extensions.setStartSentenceId
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReadAloudsState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.ReadAloudSortKey
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyRecyclerFragment
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.createAlertDialog as createAlertDialogWithDefaults
import com.google.android.material.button.MaterialButton

class ReadAloudPanelFragment :
    EpoxyRecyclerFragment<ReadAloudPanelFragment.Props>(R.layout.fragment_readaloud_panel) {

    companion object FACTORY {
        /**
         * One sort key is shared by the fetch in onResume and by the controller's form key, so
         * both address the same paged entry in state.
         */
        private val DEFAULT_SORT_KEY = ReadAloudSortKey.CREATED_DESC

        fun create(
            formId: String,
            segmentationId: String,
            readingContext: ReadingContext,
            optionalTitle: String?,
            index: Int,
            onRecordingStarted: () -> Unit,
            notifyError: (CharSequence) -> Unit
        ): ReadAloudPanelFragment {
            // Everything but the two callbacks goes into arguments, which the getters below read
            // back and, but for the optional title, fail on if absent; building the fragment any
            // other way makes those getters throw.
            return ReadAloudPanelFragment().apply {
                val arguments = Bundle()
                arguments.setFormId(formId)
                arguments.setSegmentationId(segmentationId)
                arguments.setReadingContext(readingContext)
                // optionalTitle is stored under the session id key and read back by
                // getOptionalTitle, so the two must stay paired; a null title reads back as null.
                arguments.setSessionId(optionalTitle)
                arguments.setStartSentenceId(index)
                this.arguments = arguments
                this.onRecordingStarted = onRecordingStarted
                this.notifyError = notifyError
            }
        }
    }

    /**
     * Set only by create. While it is null, the ?.invoke calls skip it.
     */
    private var onRecordingStarted: (() -> Unit)? = null

    private var notifyError: ((CharSequence) -> Unit)? = null

    // Starts the pending recording once the microphone permission is granted
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // The stored audio was built in the ASKING_FOR_PERMISSION state. Copying it with the
            // RECORDING state that startRecording passes keeps its form, ids and timestamp instead
            // of building a new object.
            pendingAudioContent?.let { audio -> startRecording { audio.copy(state = it) } }
        }

        // Cleared whether or not permission was granted, so a denied request leaves nothing to
        // start later.
        pendingAudioContent = null
    }

    /**
     * Lazy because it reads arguments, which create sets only after construction; it must first be
     * used after they are filled.
     */
    private val epoxyController by lazy {
        EpoxyController(this, getFormId(), getReadingContext())
    }

    /**
     * Written by askForPermission and read, then cleared, by the permission callback.
     */
    private var pendingAudioContent: AudioContent.ReadAloud? = null

    override fun getRecyclerView(): RecyclerView? {
            return view?.findViewById(R.id.grid)
        }

    override fun createEpoxyController(): EpoxyController {
        return epoxyController
    }

    override fun onResume() {
        super.onResume()

        val formId = getFormId()
        val readingContext = getReadingContext()
        // The fetch is dispatched on every resume, not once, so coming back to the fragment asks
        // for the list again.
        store.dispatch(
            ReadAloudsRequests.FetchForForm(
                formId,
                readingContext,
                DEFAULT_SORT_KEY
            )
        )
    }

    override fun onStart() {
        super.onStart()

        // A model build is requested on each start, whether or not props changed.
        createEpoxyController().requestModelBuild()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SectionMedium>(R.id.sectionItem).bind(
            SectionMedium.Data(titleResId = R.string.form_readAloud_title)
        )
        val feedbackIcon = view.findViewById<ImageButton>(R.id.feedbackIcon)
        TooltipCompat.setTooltipText(
            feedbackIcon,
            feedbackIcon.context.getString(R.string.feedback_view_tooltip)
        )
        feedbackIcon.setOnClickListener { feedbackIcon.context.openReadAloudDiscover() }
    }

    override fun mapStateToProps(state: AppState): Props {
        return Props(
            isOffline = state.ui.isOffline,
            formLanguage = state.forms.objects[getFormId()]?.language
        )
    }

    override fun render(props: Props, oldProps: Props?) {
        val view = view ?: return

        // The listener is replaced on every render so it holds the newest props, which
        // startReadAloud reads for the offline flag and the language.
        view.findViewById<MaterialButton>(R.id.recordButton).setOnClickListener {
            startReadAloud(props)
        }
    }

    private fun startReadAloud(props: Props) {
        val context = context ?: return

        // Builds the read-aloud for a given state. Start and end sentence ids both take the same
        // index, so the content points at one sentence position.
        val createReadAloud = { state: AudioContent.State ->
            AudioContent.ReadAloud(
                state = state,
                formId = getFormId(),
                segmentationId = getSegmentationId(),
                readingContext = getReadingContext(),
                languageCode = props.formLanguage,
                sessionId = getOptionalTitle(),
                startSentenceId = getIndex(),
                endSentenceId = getIndex(),
                created = EpochTimestamp.now
            )
        }

        // Offline is checked first, so no permission prompt appears when the user is offline.
        if (props.isOffline) {
            notifyError?.invoke(context.getString(R.string.be_online_for_this))
        } else if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            askForPermission(createReadAloud)
        } else {
            startRecording(createReadAloud)
        }
    }

    private fun askForPermission(createAudioContent: (AudioContent.State) -> AudioContent.ReadAloud) {
        val context = context ?: return
        // The content is dispatched as ASKING_FOR_PERMISSION before the dialog shows, and the same
        // object is kept so the permission callback can start it.
        val audio = createAudioContent(AudioContent.State.ASKING_FOR_PERMISSION)
        pendingAudioContent = audio
        store.dispatch(AudioActions.SetAudioContent(audio))

        // Only the positive button launches the system permission request. No negative handler is
        // passed here, so pendingAudioContent stays set until a later permission result clears it.
        createAlertDialogWithDefaults(
            context,
            titleRes = R.string.permissions_record_ask_title,
            messageRes = R.string.permissions_record_ask_description,
            iconRes = R.drawable.ic_mic,
            positiveTextRes = android.R.string.ok,
            onPositive = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
            negativeTextRes = R.string.permissions_record_ask_cancel
        ).show()
    }

    private fun startRecording(createAudioContent: (AudioContent.State) -> AudioContent.ReadAloud) {
        // Dispatching first means the store already holds the RECORDING content when
        // onRecordingStarted runs.
        store.dispatch(AudioActions.SetAudioContent(createAudioContent(AudioContent.State.RECORDING)))
        onRecordingStarted?.invoke()
    }

    private fun getFormId(): String {
        // error throws IllegalStateException when the argument is absent; the same holds for the
        // other throwing getters below.
        return arguments?.getFormId() ?: error("Required value was null.")
    }

    private fun getReadingContext(): ReadingContext {
        return arguments?.getReadingContext() ?: error("Required value was null.")
    }

    private fun getSegmentationId(): String {
        return arguments?.getSegmentationId() ?: error("Required value was null.")
    }

    private fun getOptionalTitle(): String? {
        // Unlike the other getters, this one returns null instead of throwing.
        return arguments?.getSessionId()
    }

    private fun getIndex(): Int {
        return arguments?.getStartSentenceId() ?: error("Required value was null.")
    }

    data class Props(
        val isOffline: Boolean,
        val formLanguage: String?
    )

    class EpoxyController(
        owner: LifecycleOwner,
        formId: String,
        readingContext: ReadingContext
    ) : BaseConnectedPagedEpoxyController<EpoxyController.Props, String>(owner) {
        /**
         * Built once from the constructor arguments. The state lookup and the data source both use
         * it, so they stay on the same form, context and sort.
         */
        private val formKey =
            ReadAloudsState.FormKey(formId, readingContext, DEFAULT_SORT_KEY)

        override fun addFooterModels(nbItems: Int) {
            val totalCount = props.totalCount
            // A null total means the count is not known yet, so the loading rows show. Otherwise
            // they show only when hasMoreThan reports more items than the nbItems already built.
            if (totalCount == null || totalCount.hasMoreThan(nbItems)) {
                SpacerModel(
                    key = "LoadingSpacer",
                    heightResId = R.dimen.spacerXL
                ).addTo(this)
                LoadingCell(key = "LoadingIndicator").addTo(this)
            }

            // The bottom spacer is always added, after any loading rows.
            SpacerModel(
                key = "FooterSpacer",
                heightResId = R.dimen.global_fabAccommodation_bottom
            ).addTo(this)

            super.addFooterModels(nbItems)
        }

        override fun mapStateToProps(state: AppState): Props {
            val pagedData = state.readAlouds.forForm[formKey]

            return Props(
                totalCount = pagedData?.totalCount
            )
        }

        override fun addHeaderModels(nbItems: Int) {
            super.addHeaderModels(nbItems)

            // Only an exact count of zero shows the placeholder. A null count, not yet loaded,
            // shows nothing here.
            if (props.totalCount == RelativeCount.eq(0)) {
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                    EmptyDataSourcePlaceholder.Data(
                        titleResId = R.string.global_none,
                        subtitleResId = R.string.readAloud_empty,
                        imageResId = R.drawable.ic_mic
                    )
                ).addTo(this)
            }
        }

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
            return DataSources.instance.readAloudsForForm(
                owner,
                formKey.formId,
                formKey.readingContext,
                formKey.sortKey
            )
        }

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            // checkNotNull throws IllegalStateException for a null item, so a null id from the
            // data source fails here instead of producing a row.
            return ReadAloudItem(owner, ReadAloudKey(checkNotNull(item), formKey.readingContext))
        }

        data class Props(
            val totalCount: RelativeCount?
        )
    }
}
