/*
 * Requests that fetch a form's segmentation and post reader and audio position pings, all built on
 * DragonstoneRequest. A successful fetch stores the result with SetSegmentation and may then
 * dispatch asset downloads for the reader or the audiobook. Both ping requests send a body with a
 * creation time and a session. When a ping response carries a new-segmentation header, they
 * dispatch a Fetch that refreshes the segmentation and its matching assets. buildRequestCall
 * returns null while a fetch for the same form is in flight, or when state has no auth id.
 */
package com.garvira.android.flux.requests

import com.garvira.android.extensions.newSegmentationHeader
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.SegmentationsActions
import com.garvira.android.flux.states.generateLocalId
import com.garvira.android.models.AudioPing
import com.garvira.android.models.FormType
import com.garvira.android.models.ReaderPing
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Segmentation
import com.garvira.android.network.models.RawResponse

import app.network.GarviraApiService as ApiService
import com.garvira.android.R

import retrofit2.Call

import com.google.gson.annotations.SerializedName

import okhttp3.Headers

object SegmentationsRequests {

	/**
	 * Fetches one form's segmentation; the two flags choose which asset downloads follow a
	 * successful fetch, and both run if both are true.
	 */
	class Fetch(
		val formId: String,
		private val fetchReaderAssets: Boolean = false,
		private val fetchAudioAssets: Boolean = false
	) : DragonstoneRequest<Segmentation>() {

		override fun buildRequestCall(client: ApiService): Call<Segmentation>? {
			// While state marks this form as fetching, a second Fetch for it builds no call.
			return if (!state.segmentations.fetching.contains(formId)) {
				client.getFormSegmentation(formId)
			} else {
				null
			}
		}

		override fun onFailure(error: Throwable) {
			super.onFailure(error)

			// No error snackbar while offline.
			if (!state.ui.isOffline) {
				dispatch(FeedbackAction.ShowSnackbar(R.string.segmentationFetchError))
			}
		}

		/**
		 * The segmentation is stored under formId before any asset request is dispatched.
		 */
		override fun onSuccess(result: Segmentation, headers: Headers) {
			dispatch(SegmentationsActions.SetSegmentation(
				formId = formId,
				segmentation = result
			))

			if (fetchReaderAssets) {
				dispatch(ReaderRequests.FetchAllAssets(
					segmentation = result,
					formId = formId,
					sample = false
				))
			}

			if (fetchAudioAssets) {
				dispatch(AudioBookRequest.FetchAllAsset(
					segmentation = result,
					formId = formId,
					sample = false
				))
			}
		}
	}

	/**
	 * Fetch Segmentation and download the book associated with it. It automatically chooses between
	 * ePub or Audiobook which determined by the format type
	 */
	class DownloadBook(val formId: String, val sample: Boolean) : DragonstoneRequest<Segmentation>() {

		/**
		 * Same in-flight guard as Fetch: null while this form is already being fetched.
		 */
		override fun buildRequestCall(client: ApiService): Call<Segmentation>? =
			// In case we are already fetching the segmentations, do nothing.
			if (!state.segmentations.fetching.contains(formId))
				client.getFormSegmentation(formId)
			else null

		override fun onSuccess(result: Segmentation, headers: Headers) {
			dispatch(SegmentationsActions.SetSegmentation(formId, result))
			// A form missing from state gives a null formType, so it takes the ePub path below
			// just like EPUB and PDF.
			val form = state.forms.objects[formId]

			// Any other form type yields null, and the elvis return ends the method without
			// dispatching.
			val fetchBookAssetRequest = when (form?.formType) {
				// In the case form type is not provided, fallback to assume the format to be epub.
				null, FormType.EPUB, FormType.PDF ->
					ReaderRequests.FetchAllAssets(result, formId, sample)
				FormType.AUDIO -> AudioBookRequest.FetchAllAsset(result, formId, sample)
				else -> null
			} ?: return

			dispatch(fetchBookAssetRequest)
		}

	}

	/**
	 * Posts one sentence ping from the reader, sending the reading context as a header.
	 */
	class PostReaderPing(
		val params: Params
	) : DragonstoneRequest<RawResponse>() {

		/**
		 * Params for a reader ping; _readingContext is serialized under the key readingContext and
		 * may be null.
		 */
		data class Params(
			val formId: String,
			val segmentationId: String,
			@field:SerializedName("readingContext")
			val _readingContext: ReadingContext? = null,
			val ping: ReaderPing,
			override val localId: String
		) : ActionParams {
			override val type: ActionParams.Type = ActionParams.Type.POST_READER_PING

			// Creates params with a freshly generated local id.
			constructor(
				formId: String,
				segmentationId: String,
				readingContext: ReadingContext,
				ping: ReaderPing
			) : this(formId, segmentationId, readingContext, ping, generateLocalId())

			override fun buildAsyncAction(): AsyncAction<*> {
				return PostReaderPing(this)
			}

			/**
			 * A null stored context, for example after Gson skips the key, reads as
			 * ReadingContext.Me.
			 */
			val readingContext get() = _readingContext ?: ReadingContext.Me
		}

		/**
		 * Only the header's presence matters: any value triggers a refetch that also downloads
		 * reader assets, and a missing header does nothing.
		 */
		private fun refreshSegmentationIfNeeded(headers: Headers, formId: String) {
			val newSegmentationUrl = headers.newSegmentationHeader() ?: return
			dispatch(Fetch(formId, fetchReaderAssets = true))
		}

		override fun buildRequestCall(client: ApiService): Call<RawResponse>? {
			// Without an auth id in state no call is built.
			if (state.auth.id == null) {
				return null
			}

			// The ping's timestamp goes out in seconds and its identifier as the session.
			val body = ReaderPing.PostBody(
				created = params.ping.timestamp.seconds,
				session = params.ping.identifier
			)

			return client.postSentencePing(
				form = params.formId,
				segmentation = params.segmentationId,
				sentence = params.ping.sentence,
				readingContextHeader = params.readingContext.headerValue,
				ping = body
			)
		}

		/**
		 * Both success overloads, with and without a body, run base handling and then check
		 * headers for a new segmentation.
		 */
		override fun onSuccess(result: RawResponse, headers: Headers) {
			super.onSuccess(result, headers)
			refreshSegmentationIfNeeded(headers, params.formId)
		}

		override fun onSuccess(headers: Headers) {
			super.onSuccess(headers)
			refreshSegmentationIfNeeded(headers, params.formId)
		}
	}

	/**
	 * Posts an audiobook position ping; unlike the reader ping, it always sends the Me reading
	 * context and takes its session from params.identifier rather than from the ping.
	 */
	class PostAudioPlayerPing(
		val params: Params
	) : DragonstoneRequest<RawResponse>() {

		data class Params(
			val formId: String,
			val segmentationId: String,
			val ping: AudioPing,
			val identifier: String,
			override val localId: String
		) : ActionParams {

			override val type: ActionParams.Type = ActionParams.Type.POST_AUDIO_PING

			// Creates params with a freshly generated local id.
			constructor(
				formId: String,
				segmentationId: String,
				ping: AudioPing,
				identifier: String
			) : this(formId, segmentationId, ping, identifier, generateLocalId())

			override fun buildAsyncAction(): AsyncAction<*> {
				return PostAudioPlayerPing(this)
			}
		}

		/**
		 * Same header check as the reader ping, but the refetch downloads audio assets.
		 */
		private fun refreshSegmentationIfNeeded(headers: Headers, formId: String) {
			val newSegmentationUrl = headers.newSegmentationHeader() ?: return
			dispatch(Fetch(formId, fetchAudioAssets = true))
		}

		override fun buildRequestCall(client: ApiService): Call<RawResponse>? {
			if (state.auth.id == null) {
				return null
			}

			// Reuses the reader ping body type for the audio ping.
			val body = ReaderPing.PostBody(
				created = params.ping.timestamp.seconds,
				session = params.identifier
			)

			return client.postFormPositionPing(
				form = params.formId,
				segmentation = params.segmentationId,
				asset = params.ping.assetId,
				position = params.ping.position,
				readingContextHeader = ReadingContext.Me.headerValue,
				ping = body
			)
		}

		override fun onSuccess(result: RawResponse, headers: Headers) {
			super.onSuccess(result, headers)
			refreshSegmentationIfNeeded(headers, params.formId)
		}

		override fun onSuccess(headers: Headers) {
			super.onSuccess(headers)
			refreshSegmentationIfNeeded(headers, params.formId)
		}
	}
}
