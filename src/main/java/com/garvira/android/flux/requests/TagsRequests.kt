/*
 * Fetches the tags of one quote and dispatches them as a Success action keyed by the quote id.
 */
package com.garvira.android.flux.requests

import retrofit2.Call

import org.rekotlin.Action

import okhttp3.Headers

import app.network.GarviraApiService as ApiService

class TagsRequests {

	class Fetch(private val id: String) : DragonstoneRequest<List<String>>() {

		override fun buildRequestCall(client: ApiService): Call<List<String>>? {
			return client.getQuoteTags(id)
		}

		override fun onSuccess(result: List<String>, headers: Headers) {
			dispatch(Success(id, result))
		}

		/**
		 * Carries the fetched tags together with the quote id they belong to.
		 */
		data class Success(val quoteId: String, val tags: List<String>) : Action
	}

}
