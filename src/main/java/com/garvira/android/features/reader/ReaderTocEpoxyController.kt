/*
 * Builds the table-of-contents list for one reader form from app state. Props looks up the form's
 * segmentation and spine, and buildModels turns each chapter into a cell row. Chapters not in the
 * spine are shown disabled. The chapter holding the current reader position is highlighted,
 * earlier chapters are colored as read and later ones as unread. Tapping a row sends an Anchor or
 * Asset position to the callback. currentModel is rebuilt on each pass.
 */
package com.garvira.android.features.reader

import android.text.TextUtils
import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell as LoadingIndicatorModel
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.Segmentation
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import kotlin.math.max
import kotlin.math.min
import com.garvira.android.R

/**
 * displaySpacingDp is the indent for each chapter level, and levels are capped at maxDisplayLevel.
 * With the defaults, level 2 indents 32dp and level 5 indents 48dp.
 */
class ReaderTocEpoxyController(
        owner: LifecycleOwner,
        private val formId: String,
        private val currentPosition: ReaderPosition?,
        private val onPositionSelected: (position: ReaderPosition) -> Unit,
        private val displaySpacingDp: Float = 16.toFloat(),
        private val maxDisplayLevel: Int = 3 // Level 3 and above will display at indentation 48dp
) : BaseConnectedEpoxyController<ReaderTocEpoxyController.Props>(owner) {

    /**
     * Holds the model of the chapter that contains the current position, or null when no chapter
     * matches. Only this controller can set it.
     */
    var currentModel: EpoxyModel<*>? = null
        private set

    override fun mapStateToProps(state: AppState): Props = Props.fromState(state, formId)

    override fun buildModels() {
        // It is cleared first so that a rebuild with no active chapter does not keep an old model.
        currentModel = null
        val segmentation = props.segmentation
        // The value of this with block is one model, added by the addTo at its end. Only the
        // chapter branch adds its own models.
        with(segmentation?.chapters) {
            // A null segmentation means the data is not loaded yet, so a spacer and a loading
            // indicator are shown.
            if (segmentation == null) {
                // The spacer is added directly. The loading model is the block's value and is
                // added by the trailing addTo.
                SpacerModel("LoadingIndicatorSpacer", 16f).addTo(this@ReaderTocEpoxyController)
                LoadingIndicatorModel("LoadingIndicator")
            } else if (this != null && isNotEmpty()) {
                val spine = props.spine
                // A Sentence position finds its asset through the segmentation. Any other position
                // type gives no current asset, so no chapter is active.
                val currentAssetId = when (currentPosition) {
                    is ReaderPosition.Asset -> currentPosition.assetId
                    is ReaderPosition.Anchor -> currentPosition.assetId
                    is ReaderPosition.Sentence -> segmentation.assetForSentence(currentPosition.sentenceId)
                    else -> null
                }
                // activeIndex is null when no asset is known. In that case every enabled row is
                // colored as unread.
                val activeIndex = currentAssetId?.let {
                    segmentation.indexOfChapterForPosition(it, currentPosition?.sentenceId)
                }
                forEachIndexed { index, chapter ->
                    val title = chapter.title
                    // A chapter is enabled only when the spine is known and contains its id. A
                    // null spine disables every row.
                    val enabled = spine?.contains(chapter.id) ?: false
                    // A value of 0 means no background color resource is applied.
                    val backgroundColor = when {
                        // Disabled items (they're not in spine)
                        !enabled -> R.color.toc_item_disabled
                        // Chapter holding the current position
                        index == activeIndex -> R.color.toc_item_highlighted
                        // All else no background color
                        else -> 0
                    }
                    val titleTextColor = when {
                        // Disabled items
                        !enabled -> R.color.tocTitleDisabled
                        // Pages read or being read
                        activeIndex?.let { activeIndex -> index <= activeIndex } ?: false -> {
                            // For example, with activeIndex 2, rows 0 and 1 get tocTitleRead, row
                            // 2 gets tocTitleCurrent and row 3 gets tocTitleUnread.
                            if (index == activeIndex) R.color.tocTitleCurrent else R.color.tocTitleRead
                        }
                        // Pages not yet read
                        else -> R.color.tocTitleUnread
                    }
                    val detailTextColor = when {
                        // Disabled items (they're not in spine)
                        !enabled -> R.color.toc_item_disabled
                        // Pages read or being read
                        activeIndex?.let { activeIndex -> index <= activeIndex } ?: false -> {
                            // Detail text on read rows reuses the highlighted item color resource.
                            if (index == activeIndex) R.color.tocTitleCurrent else R.color.toc_item_highlighted
                        }
                        // Pages not yet read
                        else -> R.color.toc_item_unread
                    }
                    // The page label uses the pseudo page number of the chapter's first sentence
                    // span. It is null for disabled chapters, and for chapters with no resource or
                    // no spans.
                    val pagination = if (enabled) {
                        segmentation.resources[chapter.id]?.spans?.first?.let {
                            getAppContext().getString(
                                    R.string.generic_page_number_on,
                                    segmentation.pseudoPageNumberForSentenceId(it)
                            )
                        }
                    } else null

                    CellView.CellItem(CellView.CellData(
                            backgroundColor = backgroundColor,
                            title = title,
                            titleTextColorId = titleTextColor,
                            topDescription = pagination,
                            detailTopTextColorId = detailTextColor,
                            titleMaxLines = 3,
                            titleTruncateAt = TextUtils.TruncateAt.END,
                            paddingStartDp = max(0, min(chapter.level, maxDisplayLevel)) * displaySpacingDp,
                            alignItemsTop = true
                    ).apply {
                        // A chapter with an anchor navigates to an Anchor position, which carries
                        // its first sentence span when one is known. The elvis operator falls back
                        // to an Asset position only when the anchor is null.
                        onClick = {
                            chapter.anchor?.let {
                                val spans = segmentation.resources[chapter.id]?.spans
                                onPositionSelected(ReaderPosition.Anchor(
                                        assetId = chapter.id,
                                        anchorName = it,
                                        sentenceId = spans?.first,
                                        source = ReaderPosition.Source.Navigation
                                ))
                            } ?: onPositionSelected(ReaderPosition.Asset(
                                    assetId = chapter.id,
                                    source = ReaderPosition.Source.Navigation
                            ))
                        }
                    }).also {
                        // The id combines the chapter's string form with its index, so two equal
                        // chapters at different positions still get distinct ids.
                        it.id(chapter.toString(), index.toString())
                        // Only the row whose index equals activeIndex is kept as currentModel.
                        if (index == activeIndex) currentModel = it
                        it.addTo(this@ReaderTocEpoxyController)
                    }
                }
                // The return gives this branch the type Nothing. As a result, the trailing addTo
                // applies only to the loading model or the empty model.
                return
            } else {
                // This branch is reached when the segmentation is loaded but has no chapters,
                // whether the list is null or empty.
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(EmptyDataSourcePlaceholder.Data(
                        imageResId = com.garvira.android.R.drawable.undraw_explore,
                        subtitleResId = R.string.reader_toc_empty
                ))
            }
        }.addTo(this)
    }

    /**
     * Both values may be null when the form has no mapped segmentation or no spine in state.
     */
    data class Props(
            val segmentation: Segmentation?,
            val spine: List<String>?
    ) {
        companion object {
            fun fromState(state: AppState, formId: String): Props {
                // formsMap maps the form id to the work id, which is the key for the segmentation
                // and is also used in the spine lookup. A missing mapping passes null to both
                // lookups.
                val workId = state.segmentations.formsMap[formId]
                return Props(
                        segmentation = state.segmentations.objects[workId],
                        spine = state.getSpine(formId = formId, segmentationId = workId)
                )
            }
        }
    }
}
