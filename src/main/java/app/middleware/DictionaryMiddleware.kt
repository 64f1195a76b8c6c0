/*
 * Turns bookmark-fetch results into follow-up requests and bookmark add/remove outcomes into toast
 * feedback. For either fetch success, it splits the bookmarks by query type, dispatches batched
 * define or translate requests, and dispatches one fetch for all the users the bookmarks name.
 * Every dispatch here is issued before the triggering action is forwarded to next. The state
 * getter is never read.
 */
package app.middleware

import android.widget.Toast
import org.rekotlin.Action
import com.garvira.android.R
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryKey

/**
 * Curried middleware: it takes dispatch and the state getter, then the next link, then each
 * action.
 */
val dictionaryMiddleware = { dispatch: (Action) -> Unit, _: () -> AppState? ->
    { next: (Action) -> Unit ->
        { action: Action ->
            when (action) {
                is DictionaryRequests.FetchUserBookmarks.Success -> {
                    // Batch fetch dictionary keys.
                    action.bookmarks
                        .filter { it.query is DictionaryBookmark.Query.Dictionary }
                        .map { it.query.key as DictionaryKey.Dictionary }
                        .chunked(100)
                        .forEach {
                            // The cast assumes a Dictionary query always carries a
                            // DictionaryKey.Dictionary key; a mismatch would throw. chunked(100)
                            // caps each request, so 250 keys become three requests of 100, 100 and
                            // 50, and no keys means no request.
                            dispatch(DictionaryRequests.BatchDefine(it))
                        }

                    // Batch fetch translation keys.
                    action.bookmarks
                        .filter { it.query is DictionaryBookmark.Query.Translation }
                        .map { it.query.key as DictionaryKey.Translation }
                        .chunked(100)
                        .forEach {
                            // Translation keys are batched the same way, in separate requests from
                            // the dictionary keys.
                            dispatch(DictionaryRequests.BatchTranslate(it))
                        }

                    // Fetch the users referenced by the bookmarks.
                    action.bookmarks
                        .map { it.userIds ?: listOf() }
                        .flatten()
                        .toSet()
                        .let {
                            // A null userIds counts as empty, and the set removes duplicates:
                            // bookmarks with [a, b] and [b] give one fetch for {a, b}. The user
                            // IDs are not chunked.
                            if (it.isNotEmpty()) {
                                dispatch(UserRequests.BatchFetch(it.toList()))
                            }
                        }
                }
                is DictionaryRequests.FetchCourseBookmarks.Success -> {
                    // Batch fetch dictionary keys.
                    action.bookmarks
                        .filter { it.query is DictionaryBookmark.Query.Dictionary }
                        .map { it.query.key as DictionaryKey.Dictionary }
                        .chunked(100)
                        .forEach {
                            // Course bookmarks go through exactly the same define, translate and
                            // user fetches as user bookmarks.
                            dispatch(DictionaryRequests.BatchDefine(it))
                        }

                    // Batch fetch translation keys.
                    action.bookmarks
                        .filter { it.query is DictionaryBookmark.Query.Translation }
                        .map { it.query.key as DictionaryKey.Translation }
                        .chunked(100)
                        .forEach {
                            dispatch(DictionaryRequests.BatchTranslate(it))
                        }

                    // Fetch the users referenced by the bookmarks.
                    action.bookmarks
                        .map { it.userIds ?: listOf() }
                        .flatten()
                        .toSet()
                        .let {
                            if (it.isNotEmpty()) {
                                dispatch(UserRequests.BatchFetch(it.toList()))
                            }
                        }
                }
                is DictionaryRequests.AddBookmark.Success -> {
                    dispatch(FeedbackAction.ShowToast(textResId = R.string.bookmarkAdded))
                }
                is DictionaryRequests.AddBookmark.Failure -> {
                    // Failure toasts use LENGTH_LONG, while the success toasts keep the default
                    // duration.
                    dispatch(FeedbackAction.ShowToast(textResId = R.string.bookmarkAddFailed, duration = Toast.LENGTH_LONG))
                }
                is DictionaryRequests.RemoveBookmark.Success -> {
                    dispatch(FeedbackAction.ShowToast(textResId = R.string.bookmarkRemoved))
                }
                is DictionaryRequests.RemoveBookmark.Failure -> {
                    dispatch(FeedbackAction.ShowToast(textResId = R.string.bookmarkRemoveFailed, duration = Toast.LENGTH_LONG))
                }
            }

            // Reached for every action, matched or not, so this middleware never swallows an
            // action.
            next(action)
        }
    }
}
