/*
 * Provides three store actions for the reader: loading one asset for display, prefetching every
 * asset of a segmentation's spine together with the form's cover, and searching sentences in the
 * form the reader has open. The two asset actions run as suspending work against an assets client
 * that is looked up from Koin each time the property is read, and they check the passed app state
 * before doing anything. The search action builds its API call from the reader's current form and
 * turns both its success and its failure into one Success action.
 */
package com.garvira.android.flux.requests

import app.asset.Asset
import app.asset.AssetsClient
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.loadCover
import com.garvira.android.extensions.relativeCount
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.Segmentation
import com.garvira.android.models.SentenceSearchResult
import retrofit2.Call
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.rekotlin.Action
import app.network.GarviraApiService as ApiService
import okhttp3.Headers

object ReaderRequests {

  class FetchAsset(val assetId: String, val segmentationId: String, val formId: String) : AsyncAction<Asset?>() {
    private val assetsClient: AssetsClient
      get() = getKoin().get()

    /**
     * The getter builds a new scope on each read, so work launched from it runs on the main
     * dispatcher and is not tied to any screen's lifecycle.
     */
    override val coroutineScope: CoroutineScope
      get() = GlobalScope + Dispatchers.Main
    override suspend fun run(dispatch: (Action) -> Unit, state: AppState): AsyncAction.Result<Asset?> {
      val segmentation: Segmentation? = state.segmentations.objects[segmentationId]
      val asset = state.reader.assets[assetId]
      // An unknown segmentation, or a reader that now shows a different form, yields a failure
      // before any fetch, so a stale request cannot store an asset for the wrong form.
      if (segmentation == null || state.reader.formId != formId) {
        return AsyncAction.Result.failure(IllegalStateException())
      }
      // An asset already held in state is returned as is, with no network call and no SetAsset
      // dispatch.
      if (asset != null) {
        return AsyncAction.Result.success(asset)
      }
      return try {
        val fetched = assetsClient.fetchAsset(
          assetId = assetId,
          segmentationId = segmentationId,
          formId = formId,
          priority = AssetsService.Priority.FOREGROUND
        )
        // A null result still ends as success with a null value, but nothing is dispatched.
        if (fetched != null) {
          dispatch(
            ReaderActions.SetAsset(
              fetched,
              segmentation,
              null
            )
          )
        }
        AsyncAction.Result.success(fetched)
      } catch (t: Throwable) {
        AsyncAction.Result.failure(t)
      }
    }
  }

  class FetchAllAssets(
    private val segmentation: Segmentation,
    val formId: String,
    private val sample: Boolean
  ) : AsyncAction<Unit>() {
    private val assetsClient: AssetsClient
      get() = getKoin().get()

    override val coroutineScope: CoroutineScope
      get() = GlobalScope + Dispatchers.Main

    /**
     * Returns success at once: the launched jobs are not awaited, and their results and errors are
     * not seen here. A null spine fetches no assets.
     */
    override suspend fun run(dispatch: (Action) -> Unit, state: AppState): AsyncAction.Result<Unit> {
      // Each asset of the spine is fetched in its own background job
      (if (sample) segmentation.sampleSpine else segmentation.spine)?.forEach { assetId ->
        coroutineScope.launch {
          // BACKGROUND priority, unlike the FOREGROUND priority of FetchAsset.
          assetsClient.fetchAsset(
            assetId = assetId,
            segmentationId = segmentation.id,
            formId = formId,
            priority = AssetsService.Priority.BACKGROUND
          )
        }
      }

      // The cover is prefetched only when the form is already in state.
      state.forms.objects[formId]?.let {
        Picasso.get().loadCover(it).fetch()
      }

      return AsyncAction.Result.success(Unit)
    }
  }

  class SearchSentences(
    val query: String,
    val limit: Int = 50,
    val offset: Int = 0
  ) : DragonstoneRequest<List<SearchResultItem<SentenceSearchResult>>>() {
    data class Success(
      val results: List<SentenceSearchResult>,
      val offset: Int,
      val totalCount: RelativeCount?
    ) : Action

    /**
     * With no form open in the reader this returns null and no request is made.
     */
    override fun buildRequestCall(client: ApiService): Call<List<SearchResultItem<SentenceSearchResult>>>? {
      return state.reader.formId?.let {
        client.searchSentences(query, it, limit, offset)
      }
    }

    override fun onFailure(error: Throwable) {
      // A failure dispatches an empty page at the same offset with no total count, so listeners
      // get the same action shape as on success.
      dispatch(Success(emptyList(), offset, null))
    }

    override fun onSuccess(result: List<SearchResultItem<SentenceSearchResult>>, headers: Headers) {
      // Each item is unwrapped to its inner result, and the total count is read from the response
      // headers.
      dispatch(
        Success(
          result.map { it.result },
          offset,
          headers.relativeCount
        )
      )
    }
  }
}
