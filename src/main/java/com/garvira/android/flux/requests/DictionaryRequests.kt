/*
 * Defines the request actions for dictionary lookups, translations and their bookmarks, each a
 * DragonstoneRequest that builds one call on GarviraApiService and reacts to its outcome. Read
 * requests dispatch a Success action that pairs the result with the key or course it belongs to,
 * so the receiver can store it under that key. Changing requests chain further requests: deleting
 * a course definition refetches that course's bookmarks, adding a translation bookmark re-runs the
 * translation, and removing one refetches course or user bookmarks. The batch requests send a JSON
 * list of GET sub-requests in one call and match the responses back to their keys by position.
 */
package com.garvira.android.flux.requests

import android.net.Uri
import analytics.Action as AnalyticsEvent
import app.network.ApiException
import app.network.GarviraApiService
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.PostingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.TranslationEntry
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.google.gson.Gson
import org.rekotlin.Action
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

object DictionaryRequests {

  /**
   * Pages through the signed-in user's bookmarks, 50 per page by default, starting at offset.
   */
  class FetchUserBookmarks(
    val offset: Int = 0,
    val limit: Int = 50
  ) : DragonstoneRequest<List<DictionaryBookmark>>() {
    /**
     * When state.auth.id is null no call is built and null is returned instead.
     */
    override fun buildRequestCall(client: GarviraApiService) =
      state.auth.id?.let { client.getUserDictionaryLookups(it, offset, limit) }

    override fun onSuccess(result: List<DictionaryBookmark>, headers: Headers) {
      // The offset is passed back with the page and the header-derived total, so the receiver can
      // tell where the page belongs.
      dispatch(Success(result, headers.xGarviraCountRelative, offset))
    }

    data class Success(
      val bookmarks: List<DictionaryBookmark>,
      val totalCount: RelativeCount?,
      val offset: Int
    ) : Action
  }

  /**
   * Same paging as FetchUserBookmarks but scoped to one course; unlike it, failures are dispatched
   * with the courseId so they can be tied to that course.
   */
  class FetchCourseBookmarks(
    private val courseId: String,
    val offset: Int = 0,
    val limit: Int = 50
  ) : DragonstoneRequest<List<DictionaryBookmark>>() {
    override fun buildRequestCall(client: GarviraApiService) =
      client.getCourseDictionaryLookups(courseId, offset, limit)

    override fun onSuccess(result: List<DictionaryBookmark>, headers: Headers) {
      dispatch(Success(courseId, result, headers.xGarviraCountRelative, offset))
    }

    override fun onFailure(error: Throwable) {
      dispatch(Failure(courseId, error))
    }

    data class Success(
      val courseId: String,
      val bookmarks: List<DictionaryBookmark>,
      val totalCount: RelativeCount?,
      val offset: Int
    ) : Action

    data class Failure(
      val courseId: String,
      val error: Throwable
    ) : Action
  }

  class DeleteDefinitionFromCourseDictionary(
    val courseId: String,
    val query: DictionaryBookmark.Query
  ) : DragonstoneRequest<Void>() {
    /**
     * Picks the endpoint by query kind; an Unknown query yields null, so no call is built for it.
     */
    override fun buildRequestCall(client: GarviraApiService) = when (query) {
      is DictionaryBookmark.Query.Dictionary -> client.deleteCourseDictionaryLookup(
        courseId,
        query.languageTag,
        query.text,
        query.kind
      )
      is DictionaryBookmark.Query.Translation -> client.deleteCourseTranslationLookup(
        courseId,
        query.source,
        query.target,
        query.text,
        query.kind
      )
      is DictionaryBookmark.Query.Unknown -> null
    }

    override fun onSuccess(headers: Headers) {
      // On success the first page of the course's bookmarks is refetched from offset 0, not
      // patched locally.
      dispatch(FetchCourseBookmarks(courseId))
    }
  }

  @RequestAction.Unreported(404)
  class Define(
    private val key: DictionaryKey.Dictionary,
    val postingContext: PostingContext?
  ) : DragonstoneRequest<DictionaryEntry>() {
    override fun buildRequestCall(client: GarviraApiService) =
      client.getDictionaryEntry(key.languageTag, key.word, postingContext?.headerValue)

    override fun onSuccess(result: DictionaryEntry, headers: Headers) {
      dispatch(Success(key, result))
    }

    /**
     * A 404 first stores an empty entry, then still runs the base failure handling for every
     * error, including that 404.
     */
    override fun onFailure(error: Throwable) {
      // An unknown word is stored as an entry without definitions
      if (error is ApiException && error.code() == 404) {
        dispatch(Success(key, DictionaryEntry(key.word, key.languageTag)))
      }
      super.onFailure(error)
    }

    data class Success(val key: DictionaryKey.Dictionary, val entry: DictionaryEntry) : Action
  }

  /**
   * A 409 from the add call counts as success below, so adding a word that is already bookmarked
   * ends the same way as a fresh add.
   */
  @RequestAction.Unreported(409)
  class AddBookmark(
    val key: DictionaryKey.Dictionary,
    val entry: DictionaryEntry
  ) : DragonstoneRequest<Void>(), ReportedAction {
    override fun analyticsEvent(state: AppState) =
      AnalyticsEvent.MetadataAction("Add Dictionary Bookmark", mapOf("kind" to "DICTIONARY"))

    override fun buildRequestCall(client: GarviraApiService) =
      client.addDictionaryBookmark(key.languageTag, key.word)

    override fun onSuccess(headers: Headers) {
      dispatch(Success)
    }

    override fun onFailure(error: Throwable) {
      if ((error as? ApiException)?.code() == 409) {
        dispatch(Success)
      } else {
        // The failure carries both key and entry, so whatever stored the bookmark as added has
        // what it needs to undo it.
        dispatch(Failure(key, entry, error))
      }
    }

    object Success : Action
    data class Failure(
      val key: DictionaryKey.Dictionary,
      val entry: DictionaryEntry,
      val error: Throwable
    ) : Action
  }

  @RequestAction.Unreported(404)
  class RemoveBookmark(
    val key: DictionaryKey.Dictionary
  ) : DragonstoneRequest<Void>(), ReportedAction {
    override fun analyticsEvent(state: AppState) =
      AnalyticsEvent.MetadataAction("Remove Dictionary Bookmark", mapOf("kind" to "DICTIONARY"))

    override fun buildRequestCall(client: GarviraApiService) =
      client.deleteDictionaryBookmark(key.languageTag, key.word)

    override fun onSuccess(headers: Headers) {
      dispatch(Success)
    }

    /**
     * Only a 409 is turned into Success; every other error, 404 included, becomes a Failure
     * carrying the key.
     */
    override fun onFailure(error: Throwable) {
      if ((error as? ApiException)?.code() == 409) {
        dispatch(Success)
      } else {
        dispatch(Failure(key, error))
      }
    }

    object Success : Action

    data class Failure(
      val key: DictionaryKey.Dictionary,
      val error: Throwable
    ) : Action
  }

  /**
   * Defines many words in one call; the order of keys matters because responses are matched to
   * them by position.
   */
  class BatchDefine(
    private val keys: List<DictionaryKey.Dictionary>
  ) : DragonstoneRequest<List<BatchResponseItem<DictionaryEntry>>>() {
    /**
     * Each key becomes a GET sub-request, e.g. languageTag "fr" and word "bon jour" give the path
     * /reader/dictionary/fr with the word as an encoded q parameter.
     */
    override fun buildRequestCall(client: GarviraApiService) =
      client.batchDictionaryEntries(
        RequestBody.create(
          "application/json".toMediaTypeOrNull(),
          Gson().toJson(
            keys
              .map { key ->
                Batch(
                  method = "GET",
                  path = Uri.parse("/reader/dictionary/${key.languageTag}").buildUpon()
                    .appendQueryParameter("q", key.word)
                    .build().toString()
                )
              }
          )
        )
      )

    /**
     * Pairs each key with the response at the same index; zip stops at the shorter list, so keys
     * without a response are dropped.
     */
    override fun onSuccess(result: List<BatchResponseItem<DictionaryEntry>>, headers: Headers) {
      val entries = keys
        .zip(result)
        .mapNotNull { (key, item) ->
          if (item.status == 200 && item.body != null) {
            key to item.body
          } else {
            null
          }
        }
        .toMap()
      dispatch(Success(entries))
    }

    data class Success(val entries: Map<DictionaryKey.Dictionary, DictionaryEntry>) : Action
  }

  /**
   * Like Define, except no custom failure handling: a 404 produces no Success and goes only
   * through the base handling.
   */
  @RequestAction.Unreported(404)
  class Translate(
    private val key: DictionaryKey.Translation,
    private val postingContext: PostingContext?
  ) : DragonstoneRequest<TranslationEntry>() {
    override fun buildRequestCall(client: GarviraApiService) =
      client.getTranslation(
        key.inputLanguageTag,
        key.outputLanguageTag,
        key.text,
        postingContext?.headerValue
      )

    override fun onSuccess(result: TranslationEntry, headers: Headers) {
      dispatch(Success(key, result))
    }

    data class Success(val key: DictionaryKey.Translation, val entry: TranslationEntry) : Action
  }

  class AddTranslationBookmark(
    val key: DictionaryKey.Translation,
    val postingContext: PostingContext?
  ) : DragonstoneRequest<Void>(), ReportedAction {
    override fun analyticsEvent(state: AppState) =
      AnalyticsEvent.MetadataAction("Add Dictionary Bookmark", mapOf("kind" to "TRANSLATION"))

    override fun buildRequestCall(client: GarviraApiService) =
      client.addTranslationBookmark(key.inputLanguageTag, key.outputLanguageTag, key.text)

    /**
     * After the bookmark is saved the translation is fetched again with the same posting context,
     * so the stored entry reflects the new bookmark.
     */
    override fun onSuccess(headers: Headers) {
      super.onSuccess(headers)
      dispatch(Translate(key, postingContext))
    }
  }

  class RemoveTranslationBookmark(
    val key: DictionaryKey.Translation,
    val postingContext: PostingContext?
  ) : DragonstoneRequest<Void>(), ReportedAction {
    override fun analyticsEvent(state: AppState) =
      AnalyticsEvent.MetadataAction("Remove Dictionary Bookmark", mapOf("kind" to "TRANSLATION"))

    override fun buildRequestCall(client: GarviraApiService) =
      client.deleteTranslationBookmark(key.inputLanguageTag, key.outputLanguageTag, key.text)

    override fun onSuccess(headers: Headers) {
      super.onSuccess(headers)
      // Only a Course posting context selects a course refetch; null or any other context falls
      // back to the user's bookmarks.
      val courseId = (postingContext as? PostingContext.Course)?.courseId
      dispatch(
        if (courseId != null) {
          FetchCourseBookmarks(courseId)
        } else {
          FetchUserBookmarks()
        }
      )
    }
  }

  class BatchTranslate(
    private val keys: List<DictionaryKey.Translation>
  ) : DragonstoneRequest<List<BatchResponseItem<TranslationEntry>>>() {
    /**
     * Input and output tags are joined with a colon and appended as one encoded path segment under
     * /reader/translations, with the text as the q parameter.
     */
    override fun buildRequestCall(client: GarviraApiService) =
      client.batchTranslations(
        RequestBody.create(
          "application/json".toMediaTypeOrNull(),
          Gson().toJson(
            keys
              .map { key ->
                Batch(
                  method = "GET",
                  path = Uri.parse("/reader/translations")
                    .buildUpon()
                    .appendPath("${key.inputLanguageTag}:${key.outputLanguageTag}")
                    .appendQueryParameter("q", key.text)
                    .build()
                    .toString()
                )
              }
          )
        )
      )

    /**
     * Same positional matching and filtering as BatchDefine: a key is kept only when its response
     * has status 200 and a body.
     */
    override fun onSuccess(result: List<BatchResponseItem<TranslationEntry>>, headers: Headers) {
      val entries = keys
        .zip(result)
        .mapNotNull { (key, item) ->
          if (item.status == 200 && item.body != null) {
            key to item.body!!
          } else {
            null
          }
        }
        .toMap()
      dispatch(Success(entries))
    }

    data class Success(val entries: Map<DictionaryKey.Translation, TranslationEntry>) : Action
  }
}
