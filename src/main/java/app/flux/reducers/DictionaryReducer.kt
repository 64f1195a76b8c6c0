/*
 * Builds the next DictionaryState from the app state's dictionary slice for each dispatched
 * action, and returns it unchanged when the action is not one it handles. Definitions and
 * translations are added to keyed maps. Fetched bookmark pages are merged into paged lists at
 * their offset, with a placeholder bookmark and the reported total count. Adding or removing a
 * bookmark changes the list before the request resolves, and the matching Failure action undoes
 * that change. Logout clears the user and course bookmarks.
 */
package app.flux.reducers

import app.placeholders.Placeholders
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.DictionaryState
import com.garvira.android.flux.states.filter
import com.garvira.android.flux.states.merge
import com.garvira.android.flux.states.plus
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryKey
import org.rekotlin.Action

object DictionaryReducer {
/**
 * BatchDefine stores each entry under its request key and again under a Dictionary key made from
 * the entry's word and that request key's language tag. A later lookup by the resolved word in the
 * same language then finds it without a new request. Course bookmark pages merge into that
 * course's current list, which is null before its first page.
 */
fun dictionaryReducer(action: Action, state: AppState): DictionaryState = state.dictionary.let {
    // AddBookmark stores the entry and appends a bookmark for the key's query. Its Failure drops
    // every bookmark whose query key matches. RemoveBookmark and its Failure do the reverse.
    when (action) {
        // An entry is stored under the requested key and under the word it resolved to
        is DictionaryRequests.Define.Success ->
            it.copy(entries = it.entries + (action.key to action.entry) + (DictionaryKey.Dictionary(action.entry.word, action.key.languageTag) to action.entry))
        is DictionaryRequests.BatchDefine.Success -> it.copy(entries = it.entries + action.entries + action.entries.mapKeys { DictionaryKey.Dictionary(it.value.word, it.key.languageTag) })
        is DictionaryRequests.BatchTranslate.Success -> it.copy(translations = it.translations + action.entries)
        is DictionaryRequests.FetchUserBookmarks.Success -> it.copy(userBookmarks = it.userBookmarks.merge(action.bookmarks, action.offset, Placeholders.dictionaryBookmark, action.totalCount))
        is DictionaryRequests.FetchCourseBookmarks.Success -> it.copy(courseBookmarks = it.courseBookmarks + (action.courseId to it.courseBookmarks[action.courseId].merge(action.bookmarks, action.offset, Placeholders.dictionaryBookmark, action.totalCount)))
        is DictionaryRequests.AddBookmark -> it.copy(entries = it.entries + (action.key to action.entry), userBookmarks = it.userBookmarks + DictionaryBookmark(action.key.getQuery()))
        is DictionaryRequests.AddBookmark.Failure -> it.copy(userBookmarks = it.userBookmarks?.filter { it.query.key != action.key })
        is DictionaryRequests.RemoveBookmark -> it.copy(userBookmarks = it.userBookmarks?.filter { it.query.key != action.key })
        is DictionaryRequests.RemoveBookmark.Failure -> it.copy(userBookmarks = it.userBookmarks + DictionaryBookmark(action.key.getQuery()))
        is DictionaryRequests.Translate.Success -> it.copy(translations = it.translations + (action.key to action.entry))
        is AuthActions.Logout -> it.copy(userBookmarks = null, courseBookmarks = mapOf())
        else -> it
    }
}
}
