package com.garvira.android.features.audiobook

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.CellView
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.setFormId
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Segmentation
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.EpoxyFragment
import kotlin.math.max
import kotlin.math.min
import analytics.AnalyticsTracker

/**
 * Lists the chapters of the player's current segmentation; picking one skips playback to it and
 * closes the screen.
 */
class AudioTocFragment : EpoxyFragment(R.layout.fragment_audio_toc) {
    companion object {
        fun newInstance(formId: String) = AudioTocFragment().apply {
            arguments = Bundle().apply { setFormId(formId) }
        }
    }

    private var controller: AudioBookController? = null

    /**
     * Only errors are handled here; children loaded through the subscription are not used by this
     * fragment.
     */
    private val subscriptionErrorCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onError(parentId: String, options: Bundle) {
            super.onError(parentId, options)
            eventReporter.logError("audio book toc subscription error")
        }
    }

    /**
     * Rows are indented by displaySpacingDp per chapter level, up to maxDisplayLevel levels.
     */
    class EpoxyController(
        owner: LifecycleOwner,
        val context: Context?,
        val formId: String,
        private val onPositionSelected: (Long) -> Unit,
        private val displaySpacingDp: Float = 16f,
        private val maxDisplayLevel: Int = 3,
    ) : BaseConnectedEpoxyController<EpoxyController.Props>(owner) {
        class Props(
            val segmentation: Segmentation?,
            val spine: List<String>?,
            val currentChapterIndex: Int?,
        ) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Props) return false

                if (segmentation != other.segmentation) return false
                if (spine != other.spine) return false
                if (currentChapterIndex != other.currentChapterIndex) return false

                return true
            }

            override fun hashCode(): Int {
                var result = segmentation?.hashCode() ?: 0
                result = 31 * result + (spine?.hashCode() ?: 0)
                result = 31 * result + (currentChapterIndex?.hashCode() ?: 0)
                return result
            }

            override fun toString(): String {
                return "Props(segmentation=$segmentation, spine=$spine, currentChapterIndex=$currentChapterIndex)"
            }
        }

        /**
         * The segmentation comes from the player state, while the spine is looked up for this
         * fragment's form id and that segmentation.
         */
        override fun mapStateToProps(state: AppState) = state.audioBookPlayer
            .let { audioBookPlayer ->
                val segmentationId = audioBookPlayer.segmentationId
                Props(
                    segmentation = state.segmentations.objects[segmentationId],
                    spine = state.getSpine(
                        formId = formId,
                        segmentationId = segmentationId,
                    ),
                    currentChapterIndex = audioBookPlayer.currentPlayingIndex,
                )
            }

        override fun buildModels() {
            // Null segmentation shows a loading row, an empty chapter list shows a placeholder,
            // otherwise one row per chapter.
            props.segmentation?.let { segmentation ->
                if (segmentation.chapters.isNotEmpty()) {
                    val spine = props.spine
                    val currentChapterIndex = props.currentChapterIndex
                    segmentation.chapters
                        .forEachIndexed { i, chapter ->
                            val chapterLabel = context?.getString(R.string.chapter_label, i + 1)
                            // A null spine counts every chapter as outside it, so all rows get the
                            // C1 look and no duration.
                            val isInSpine = spine?.contains(chapter.id) == true

                            // Only the row of the chapter now playing is highlighted; 0 leaves the
                            // background unset.
                            val backgroundColorResId = when {
                                !isInSpine -> R.color.C1
                                currentChapterIndex == null -> 0
                                i == currentChapterIndex -> R.color.C2
                                else -> 0
                            }

                            CellView.CellItem(
                                CellView.CellData(
                                    titleMaxLines = 3,
                                    titleTruncateAt = TextUtils.TruncateAt.END,
                                    startIconResId = when {
                                        // Chapters before the current one show a check, the
                                        // current one a full circle, and later ones an outline.
                                        !isInSpine -> R.drawable.circle
                                        currentChapterIndex == null -> R.drawable.circle_outline
                                        i < currentChapterIndex -> R.drawable.check
                                        i == currentChapterIndex -> R.drawable.circle_full
                                        else -> R.drawable.circle_outline
                                    },
                                    iconTintResId = when {
                                        !isInSpine -> R.color.C1
                                        currentChapterIndex == null -> R.color.C0
                                        // Chapters up to and including the current one are tinted
                                        // C2.
                                        i <= currentChapterIndex -> R.color.C2
                                        else -> R.color.C0
                                    },
                                    title = chapterLabel,
                                    bottomDescription = if (isInSpine) {
                                        // Missing duration data shows as 0:00.
                                        DateUtils.formatElapsedTime(
                                            segmentation.resources[chapter.id]?.durationSeconds?.toLong() ?: 0L
                                        )
                                    } else null,
                                    // Nested chapters are indented by level, capped at maxDisplayLevel
                                    paddingStartDp = displaySpacingDp * max(0, min(chapter.level, maxDisplayLevel)),
                                ).apply { onClick = { onPositionSelected(i.toLong()) } }
                            )
                                .id(chapter.toString(), i.toString())
                                .addTo(this)
                        }
                } else EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                    EmptyDataSourcePlaceholder.Data(
                        titleResId = R.string.empty_chapters,
                        imageResId = R.drawable.book_closed_white
                    )
                )
                    .addTo(this)
            } ?: run {
                SpacerModel("LoadingIndicatorSpacer", 16f).addTo(this)

                LoadingCell("LoadingIndicator")
                    .addTo(this)
            }
        }
    }

    /**
     * Throws if the fragment was created without newInstance(formId).
     */
    private fun formId() = arguments?.getFormId() ?: throw IllegalStateException()

    private fun onChapterSelected(position: Long) {
        controller?.skipToQueueItem(position)

        // Closes the whole table of contents screen after a chapter is picked.
        activity?.finish()
    }

    override fun createEpoxyController() = EpoxyController(
        owner = this,
        context = context,
        formId = formId(),
        onPositionSelected = ::onChapterSelected,
    )

    /**
     * Disconnects here because the controller is made in onViewCreated; clearing it makes later
     * onStart/onStop calls skip it.
     */
    override fun onDestroyView() {
        controller?.disconnect()
        controller = null

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Subscribes only while started and unsubscribes in onStop with the same callback, so each
        // subscribe is paired.
        controller?.subscribe("content_id", subscriptionErrorCallback)
    }

    override fun onStop() {
        super.onStop()

        controller?.unsubscribe("content_id", subscriptionErrorCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Made once per view, which onViewCreated does before onStart, so onStart finds a
        // controller to subscribe.
        controller = AudioBookController(
            context = view.context,
            serviceComponent = ComponentName(view.context, AudioBookService::class.java),
            source = AudioBookController.PlaybackSource.AUDIO_TOC
        )
    }

    override fun getRecyclerView(): RecyclerView? = view?.findViewById(R.id.recyclerView)
}
