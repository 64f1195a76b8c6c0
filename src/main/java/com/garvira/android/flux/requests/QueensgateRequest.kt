package com.garvira.android.flux.requests

import app.network.TermsOfUseApi
import retrofit2.Call

abstract class QueensgateRequest<T> : RequestAction<T>() {
    override fun buildRequestCall(): Call<T> {
        // A new lookup resolves the client on every call, so each request uses whatever Koin holds
        // at that time.
        return buildRequestCall(QueensgateClientLookup().value)
    }

    protected abstract fun buildRequestCall(client: TermsOfUseApi): Call<T>
}
