/*
 * Computes the reader slice of the app state for each dispatched action, starting from the current
 * `state.reader` and returning either a modified copy or the same object. Each branch of the
 * `when` replaces the local `reader` with a `copy` holding the changed fields, or returns early
 * when nothing should change. Actions the `when` does not match fall through to the final return
 * and leave the slice as it was. Some branches read other parts of `AppState`, such as the
 * segmentation map. Form-bound actions (`ClearForm`, `FetchReadingContexts.Success`,
 * `SetSegmentation`) are ignored unless their `formId` equals the form currently open.
 */
package app.flux.reducers

import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import com.garvira.android.features.reader.ReaderSettings
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.actions.SegmentationsActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.flux.states.ReaderState
import com.garvira.android.flux.states.merge
import com.garvira.android.models.NavigationStack
import com.garvira.android.models.ReadingContext
import org.rekotlin.Action
import app.placeholders.Placeholders

object ReaderReducer {
/**
 * Pure function of `action` and `state`: it never mutates `state`, only builds new `ReaderState`
 * values with `copy`, so an early `return reader` hands back the same instance the store already
 * holds.
 */
@Suppress("ComplexMethod")
fun readerReducer(action: Action, state: AppState): ReaderState {
    // Local working value; every branch reassigns it, and the single exit below returns whatever
    // it holds at that point.
    var reader = state.reader

    when (action) {
        is ReaderActions.Open -> {
            // The session identifier is the open time in milliseconds as text, so two `Open`
            // actions within the same millisecond get the same identifier.
            val currentTime = System.currentTimeMillis()
            // Opening a form drops selection, lookup keys, assets and page info from the previous
            // form, and looks the segmentation up in `state.segmentations.formsMap` (null if the
            // form has none). A null `readingContext` in the action keeps the current one;
            // settings, pings and the navigation stack are left as they are.
            reader = reader.copy(
                formId = action.formId,
                segmentationId = state.segmentations.formsMap[action.formId],
                openPosition = action.position,
                selection = null,
                selectedText = null,
                dictionaryKey = null,
                translationKey = null,
                sessionIdentifier = currentTime.toString(),
                assets = mapOf(),
                readingContext = action.readingContext ?: reader.readingContext,
                currentPageInfo = null
            )
        }

        is ReaderActions.SetCurrentPosition -> {
            // A non-null position is pushed onto the existing history; a null position replaces
            // the history with a new empty stack.
            val navigationStack = if (action.position != null) {
                reader.navigationStack.push(action.position)
            } else {
                NavigationStack()
            }
            reader = reader.copy(navigationStack = navigationStack)
        }

        is ReaderActions.NavigateBackward -> {
            // `getBackward` yields null when there is no earlier entry, in which case the
            // unchanged reader is returned.
            val navigationStack = reader.navigationStack.getBackward() ?: return reader
            reader = reader.copy(navigationStack = navigationStack)
        }

        is ReaderActions.NavigateForward -> {
            // Same rule as backward: a null result means there is no later entry, and the
            // unchanged reader is returned.
            val navigationStack = reader.navigationStack.getForward() ?: return reader
            reader = reader.copy(navigationStack = navigationStack)
        }

        is ReaderActions.SetCurrentPageInfo -> {
            reader = reader.copy(currentPageInfo = action.pageInfo)
        }

        is ReaderActions.SetAsset -> {
            // Assets are keyed by `assetId`, so a second asset with the same id replaces the
            // first.
            reader = reader.copy(assets = reader.assets + (action.asset.assetId to action.asset))
        }

        is FormsActions.ClearForm -> {
            // A `ClearForm` for any other form leaves the loaded assets untouched.
            if (action.formId != reader.formId) return reader
            reader = reader.copy(assets = mapOf())
        }

        is ReaderActions.SetLocalPing -> {
            // The local ping is stored even with no segmentation; the early return below then
            // returns this updated copy, not the original. With segmentation "s1", the ping is
            // also archived under "s1", overwriting any earlier ping for it.
            reader = reader.copy(localPing = action.ping)
            val segmentationId = reader.segmentationId ?: return reader
            reader = reader.copy(
                archivedPings = reader.archivedPings + (segmentationId to action.ping)
            )
        }

        is ReaderActions.SetTheme -> {
            // Each settings setter returns the existing instance when the value is unchanged, so
            // no new state object is produced for a repeated value.
            if (reader.settings.theme == action.theme) return reader
            reader = reader.copy(settings = reader.settings.copy(theme = action.theme))
        }

        is ReaderActions.SetFontFamily -> {
            if (reader.settings.fontFamily == action.fontFamily) return reader
            reader = reader.copy(settings = reader.settings.copy(fontFamily = action.fontFamily))
        }

        is ReaderActions.SetFontSize -> {
            if (reader.settings.fontSize == action.fontSize) return reader
            reader = reader.copy(settings = reader.settings.copy(fontSize = action.fontSize))
        }

        is ReaderActions.SetTextAlignment -> {
            if (reader.settings.textAlignment == action.textAlignment) return reader
            reader = reader.copy(settings = reader.settings.copy(textAlignment = action.textAlignment))
        }

        is ReaderActions.SetUseEditorStyle -> {
            if (reader.settings.useEditorStyle == action.useEditorStyle) return reader
            reader = reader.copy(settings = reader.settings.copy(useEditorStyle = action.useEditorStyle))
        }

        is ReaderActions.SetShowPageNumbers -> {
            if (reader.settings.showPageNumbers == action.showPageNumbers) return reader
            reader = reader.copy(settings = reader.settings.copy(showPageNumbers = action.showPageNumbers))
        }

        is ReaderActions.SetChangePageWithVolume -> {
            if (reader.settings.enableChangePageWithVolume == action.enable) return reader
            reader = reader.copy(settings = reader.settings.copy(enableChangePageWithVolume = action.enable))
        }

        is ReaderActions.SetLineSpacing -> {
            if (reader.settings.lineSpacing == action.lineSpacing) return reader
            reader = reader.copy(settings = reader.settings.copy(lineSpacing = action.lineSpacing))
        }

        is ReaderActions.SetWordSpacing -> {
            if (reader.settings.wordSpacing == action.wordSpacing) return reader
            reader = reader.copy(settings = reader.settings.copy(wordSpacing = action.wordSpacing))
        }

        is ReaderActions.SetLetterSpacing -> {
            if (reader.settings.letterSpacing == action.letterSpacing) return reader
            reader = reader.copy(settings = reader.settings.copy(letterSpacing = action.letterSpacing))
        }

        is ReaderActions.ResetSettings -> {
            // Unlike the individual setters, reset has no equality check and always produces a new
            // copy.
            reader = reader.copy(settings = ReaderSettings.default)
        }

        is ReaderActions.ToggleChrome -> {
            // `state.reader` and the local `reader` are still the same object here, so this flips
            // the stored flag.
            reader = reader.copy(isChromeVisible = !state.reader.isChromeVisible)
            // Hiding the chrome also closes an open settings panel
            if (!reader.isChromeVisible && reader.isSettingsPanelVisible) {
                reader = reader.copy(isSettingsPanelVisible = false)
            }
        }

        is ReaderActions.HideChrome -> {
            // Both flags go false together, so the settings panel cannot remain visible with the
            // chrome hidden.
            reader = reader.copy(isChromeVisible = false, isSettingsPanelVisible = false)
        }

        is ReaderActions.UpdateChromeVisibility -> {
            // Visibility follows the system UI flags: if the fullscreen bit is set in the mask
            // (for example, fullscreen combined with other bits), the chrome is hidden. Otherwise
            // the chrome is shown and the selection and lookup keys are dropped, while
            // `selectedText` is kept.
            return if ((action.systemUiFlags and SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                reader.copy(isChromeVisible = false)
            } else {
                reader.copy(
                    isChromeVisible = true,
                    selection = null,
                    dictionaryKey = null,
                    translationKey = null
                )
            }
        }

        is ReaderActions.SetSelection -> {
            // A new selection clears the dictionary and translation keys so lookups made for the
            // previous selection do not carry over; `selectedText` is updated by its own action.
            reader = reader.copy(
                selection = action.selection,
                dictionaryKey = null,
                translationKey = null
            )
        }

        is ReaderActions.SetSelectedText -> {
            reader = reader.copy(selectedText = action.selectedText)
        }

        is ReaderActions.DeselectAll -> {
            // Clears all four selection-related fields, unlike `SetSelection`, which keeps
            // `selectedText`.
            reader = reader.copy(
                selection = null,
                selectedText = null,
                dictionaryKey = null,
                translationKey = null
            )
        }

        is ReaderActions.SetDictionaryKey -> {
            reader = reader.copy(dictionaryKey = action.dictionaryKey)
        }

        is ReaderActions.SetTranslationKey -> {
            reader = reader.copy(translationKey = action.translationKey)
        }

        is ReaderActions.SetReadingContext -> {
            reader = reader.copy(readingContext = action.readingContext)
        }

        is ReaderActions.ToggleSettingsPanel -> {
            // Toggles independently of the chrome flag; only hiding the chrome forces this panel
            // closed.
            reader = reader.copy(isSettingsPanelVisible = !state.reader.isSettingsPanelVisible)
        }

        is ReaderActions.HideSettingsPanel -> {
            reader = reader.copy(isSettingsPanelVisible = false)
        }

        is ReaderActions.ShowProgressPeekOverlay -> {
            // A null `progressPeekValue` is how the overlay's hidden state is represented.
            reader = reader.copy(progressPeekValue = action.progressValue)
        }

        is ReaderActions.HideProgressPeekOverlay -> {
            reader = reader.copy(progressPeekValue = null)
        }

        is ReaderActions.OpenSearchPanel -> {
            reader = reader.copy(search = reader.search.copy(isOpened = true))
        }

        is ReaderActions.CloseSearchPanel -> {
            // Closing keeps the query and results, so reopening the panel shows the previous
            // search.
            reader = reader.copy(search = reader.search.copy(isOpened = false))
        }

        is ReaderActions.ClearRecentQueries -> {
            reader = reader.copy(search = reader.search.copy(recentQueries = listOf()))
        }

        is ReaderActions.ClearSearchResults -> {
            // Recent queries are kept; only the current query and its paged results are reset.
            reader = reader.copy(search = reader.search.copy(query = "", results = PagedData()))
        }

        is ReaderActions.AddRecentQuery -> {
            // Removes every existing copy of the query, puts it first, then trims to
            // `RECENT_QUERY_LIMIT`. For example, [b, a, c] plus a gives [a, b, c]; with a limit of
            // 3, [x, y, z] plus w gives [w, x, y].
            var updatedRecentQueries = reader.search.recentQueries.toMutableList()
            while (updatedRecentQueries.contains(action.query)) {
                updatedRecentQueries.remove(action.query)
            }
            updatedRecentQueries.add(0, action.query)
            updatedRecentQueries = updatedRecentQueries.take(ReaderState.Search.RECENT_QUERY_LIMIT).toMutableList()
            reader = reader.copy(
                search = reader.search.copy(recentQueries = updatedRecentQueries)
            )
        }

        is ReaderRequests.SearchSentences -> {
            reader = reader.copy(
                search = reader.search.copy(
                    query = action.query,
                    results = if (action.query == state.reader.search.query) {
                        reader.search.results
                    } else {
                        PagedData()
                    }
                )
            )
        }

        is ReaderRequests.SearchSentences.Success -> {
            // Results arriving after the panel was closed are discarded. Otherwise the page is
            // merged in at `action.offset`, with the placeholder result and `totalCount` passed to
            // `merge`.
            if (!reader.search.isOpened) return reader
            reader = reader.copy(
                search = reader.search.copy(
                    results = reader.search.results.merge(
                        action.results,
                        action.offset,
                        Placeholders.sentenceSearchResult,
                        action.totalCount
                    )
                )
            )
        }

        is ReaderActions.Close -> {
            // Closing clears only form-specific fields; settings, reading context, pings,
            // navigation history, search state and visibility flags survive.
            reader = reader.copy(
                formId = null,
                segmentationId = null,
                openPosition = null,
                selection = null,
                selectedText = null,
                dictionaryKey = null,
                translationKey = null,
                sessionIdentifier = null,
                assets = mapOf(),
                currentPageInfo = null
            )
        }

        is FormsRequests.FetchReadingContexts.Success -> {
            // Contexts fetched for a form other than the one open are ignored.
            if (action.formId != reader.formId) return reader
            val currentReadingContext = reader.readingContext
            val currentGroupId = currentReadingContext?.groupId
            val currentCourseId = currentReadingContext?.courseId
            val currentSchoolId = currentReadingContext?.schoolId
            // Keep the current context while the fetched ones still contain it and its group, course and school
            if (currentReadingContext != null) {
                // The current context survives only if it appears in the fetched list and each of
                // its non-null group, course and school ids appears in some fetched context.
                if ((currentGroupId == null || action.readingContexts.any { it.groupId == currentGroupId }) &&
                    (currentCourseId == null || action.readingContexts.any { it.courseId == currentCourseId }) &&
                    (currentSchoolId == null || action.readingContexts.any { it.schoolId == currentSchoolId }) &&
                    currentReadingContext in action.readingContexts
                ) {
                    return reader
                }
            }
            // Otherwise prefer a course, then a school, then the default context
            val readingContext = action.readingContexts.mapNotNull { it.courseId }.firstOrNull()?.let {
                ReadingContext.Course(it)
            } ?: action.readingContexts.mapNotNull { it.schoolId }.firstOrNull()?.let {
                ReadingContext.School(it)
            } ?: action.readingContexts.firstOrNull { it == ReadingContext.DEFAULT }
                ?: action.readingContexts.firstOrNull()
                ?: ReadingContext.DEFAULT
            reader = reader.copy(readingContext = readingContext)
        }

        is SegmentationsActions.SetSegmentation -> {
            // Replaces the segmentation taken from `formsMap` at open time, but only for the open
            // form.
            if (action.formId != reader.formId) return reader
            reader = reader.copy(segmentationId = action.segmentation.id)
        }

        is AuthActions.Logout -> {
            // Logout removes form, selection, assets, pings, settings, recent queries and reading
            // context. The navigation stack, page info, visibility flags and the search query,
            // results and open state are kept.
            reader = reader.copy(
                formId = null,
                segmentationId = null,
                selection = null,
                selectedText = null,
                dictionaryKey = null,
                translationKey = null,
                openPosition = null,
                assets = mapOf(),
                localPing = null,
                archivedPings = mapOf(),
                sessionIdentifier = null,
                settings = ReaderSettings.default,
                progressPeekValue = null,
                search = reader.search.copy(recentQueries = listOf()),
                readingContext = null
            )
        }
    }

    // Reached by every branch that did not return early and by any unmatched action.
    return reader
}
}
