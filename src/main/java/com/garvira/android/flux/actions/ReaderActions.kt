/*
 * Defines the actions the reader dispatches to a rekotlin store, grouped as nested classes. Plain
 * Action classes only carry data for reducers. ReportedAction classes also build an analytics
 * event from the AppState they are given, and most of them add state.readerEventMetadata to their
 * own properties. CreateAndPostCurrentPing is an AsyncAction: when it runs, it reads reader state
 * and dispatches follow-up actions itself.
 */
package com.garvira.android.flux.actions

import app.asset.Asset
import analytics.formMetadata
import analytics.fontFamilyAnalyticsName
import analytics.readerSettingAnalyticsName as fontSizeAnalyticsName
import analytics.pageColorAnalyticsName
import analytics.textAlignmentAnalyticsName
import com.garvira.android.features.reader.FontFamily
import com.garvira.android.features.reader.FontSize
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.TextAlignment
import com.garvira.android.flux.requests.AsyncAction
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderPageInfo
import com.garvira.android.flux.states.ReaderSelection
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.PostingContext
import com.garvira.android.models.ReaderPing
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Segmentation
import org.rekotlin.Action

/**
 * Used only as a namespace for the nested action types; it has no fields or state of its own.
 */
class ReaderActions {
    class Close: Action

    /**
     * position and readingContext may be null, so Open can be dispatched without a saved position
     * or context.
     */
    data class Open(val formId: String, val position: ReaderPosition?, val readingContext: ReadingContext? = null): ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action.MetadataAction {
            // If formId is not in state.forms.objects, formName is null and the event is still
            // built, just without form metadata.
            val formName = state.forms.objects[formId]?.formMetadata

            return analytics.Action.MetadataAction("Open Reader", formName)
        }
    }
    data class SetCurrentPosition(val position: ReaderPosition?): Action
    class NavigateBackward: Action
    class NavigateForward: Action
    data class SetCurrentPageInfo(val pageInfo: ReaderPageInfo?): Action
    data class SetAsset(val asset: Asset, val segmentation: Segmentation, val error: Error?): Action
    data class SetTheme(val theme: ReaderTheme): ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action {
            // Kotlin's Map plus lets later entries win, so a "theme" key inside
            // readerEventMetadata would replace the value set here; the other settings actions
            // build their properties the same way.
            val props = mapOf("theme" to theme.pageColorAnalyticsName()) + state.readerEventMetadata

            return analytics.Action.MetadataAction("Change Reader Theme", props)
        }
    }
    data class SetFontFamily(val fontFamily: FontFamily): ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action {
            val props = mapOf("font_family" to fontFamily.fontFamilyAnalyticsName()) + state.readerEventMetadata

            return analytics.Action.MetadataAction("Change Reader Font Family", props)
        }
    }
    data class SetFontSize(val fontSize: FontSize): ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action {
            val props = mapOf("font_size" to fontSize.fontSizeAnalyticsName()) + state.readerEventMetadata

            return analytics.Action.MetadataAction("Change Reader Font Size", props)
        }
    }
    data class SetTextAlignment(val textAlignment: TextAlignment): ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action {
            val props = mapOf("text_alignment" to textAlignment.textAlignmentAnalyticsName()) + state.readerEventMetadata

            return analytics.Action.MetadataAction("Change Reader Text Alignment", props)
        }
    }
    data class SetUseEditorStyle(val useEditorStyle: Boolean): ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action {
            // Booleans are sent as the capitalised strings "True" and "False", not Kotlin's
            // default "true" and "false".
            val props = mapOf(
                "enabled" to if (useEditorStyle) "True" else "False"
            ) + state.readerEventMetadata

            return analytics.Action.MetadataAction("Change Reader Editor Style", props)
        }
    }
    data class SetShowPageNumbers(val showPageNumbers: Boolean): ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action {
            val props = mapOf(
                "enabled" to if (showPageNumbers) "True" else "False"
            ) + state.readerEventMetadata

            return analytics.Action.MetadataAction("Change Reader Page Numbers", props)
        }
    }
    /**
     * Unlike the other settings actions, this one is a plain Action and produces no analytics
     * event.
     */
    data class SetChangePageWithVolume(val enable: Boolean): Action
    data class SetLineSpacing(val lineSpacing: Int): ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action {
            // The raw integer is sent as text, so a lineSpacing of 3 becomes "3"; the word and
            // letter spacing actions below do the same.
            val props = mapOf("line_spacing" to lineSpacing.toString()) + state.readerEventMetadata

            return analytics.Action.MetadataAction("Change Reader Line Spacing", props)
        }
    }
    data class SetWordSpacing(val wordSpacing: Int): ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action {
            val props = mapOf("word_spacing" to wordSpacing.toString()) + state.readerEventMetadata

            return analytics.Action.MetadataAction("Change Reader Word Spacing", props)
        }
    }
    data class SetLetterSpacing(val letterSpacing: Int): ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action {
            // The property key and event name say "character" even though the field is
            // letterSpacing.
            val props = mapOf("character_spacing" to letterSpacing.toString()) + state.readerEventMetadata

            return analytics.Action.MetadataAction("Change Reader Character Spacing", props)
        }
    }
    class ResetSettings: ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action {
            // Carries no setting value, only the shared reader metadata.
            return analytics.Action.MetadataAction("Reset Reader Settings", state.readerEventMetadata)
        }
    }

    /**
     * A sentenceId of 0 never produces a ping.
     */
    data class CreateAndPostCurrentPing(val sentenceId: Int): AsyncAction<Unit>() {
        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): AsyncAction.Result<Unit> {
            // Pings are created only when state.auth.suId is null. With suId set, or with
            // sentenceId equal to 0, run does nothing and still succeeds.
            if (sentenceId != 0 && state.auth.suId == null) {
                val segmentationId = state.reader.segmentationId
                val formId = state.reader.formId
                val readingContext = state.reader.readingContext
                val sessionIdentifier = state.reader.sessionIdentifier

                // All four reader fields must be present; if any one is null, the ping is dropped
                // silently and nothing is dispatched.
                if (segmentationId != null && formId != null && readingContext != null && sessionIdentifier != null) {
                    // The timestamp is taken when run executes, not when the action was created.
                    val ping = ReaderPing(sentenceId, EpochTimestamp.now, sessionIdentifier)

                    // The ping is stored locally first. It is then handed to the offline queue as
                    // request params instead of being posted directly from here.
                    dispatch(SetLocalPing(ping))

                    dispatch(OfflineActions.Enqueue(SegmentationsRequests.PostReaderPing.Params(formId, segmentationId, readingContext, ping)))
                }
            }

            // Success is returned on every path, including the ones where nothing was sent, so
            // callers cannot tell a skipped ping from an enqueued one.
            return AsyncAction.Result.success(Unit)
        }
    }
    data class SetLocalPing(val ping: ReaderPing): Action

    class ToggleChrome: Action
    class HideChrome: Action
    /**
     * Carries the raw system UI flag bits for the reducer to interpret.
     */
    class UpdateChromeVisibility(val systemUiFlags: Int): Action

    data class SetSelection(val selection: ReaderSelection): Action
    class DeselectAll: Action

    data class SetSelectedText(val selectedText: String?): Action
    data class SetDictionaryKey(val dictionaryKey: DictionaryKey.Dictionary): Action
    /**
     * postingContext is optional and is passed along with the translation key.
     */
    data class SetTranslationKey(val translationKey: DictionaryKey.Translation, val postingContext: PostingContext?): Action

    class ToggleSettingsPanel: ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action? {
            // An event is produced only when the state passed in shows the panel hidden, i.e. for
            // openings; toggling the panel closed returns null and reports nothing.
            return if (!state.reader.isSettingsPanelVisible) {
                analytics.Action.MetadataAction("Open Reader Settings", state.readerEventMetadata)
            } else {
                null
            }
        }
    }
    class HideSettingsPanel: Action
    data class ShowProgressPeekOverlay(val progressValue: Double): Action
    class HideProgressPeekOverlay: Action

    class OpenSearchPanel: ReportedAction {
        override fun analyticsEvent(state: AppState): analytics.Action.MetadataAction {
            // Unlike the other reported actions, this event carries no properties and does not use
            // readerEventMetadata.
            return analytics.Action.MetadataAction("Open Reader Search")
        }
    }
    class CloseSearchPanel: Action
    class ClearRecentQueries: Action
    class ClearSearchResults: Action
    data class AddRecentQuery(val query: String): Action
    data class SetReadingContext(val readingContext: ReadingContext): Action
}
