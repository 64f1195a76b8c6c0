package com.garvira.android.app

import android.preference.PreferenceManager
import app.core.StatePersistence
import com.garvira.android.flux.StoreProxy
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.network.models.Auth
import com.garvira.android.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.rekotlin.StoreSubscriber

class CoreTest : AppTest() {

    @Test
    fun `the app's store runs a dispatched action through the middlewares and reducers to its subscribers`() {
        assertTrue(store is StoreProxy<*>)
        val seen = mutableListOf<AppState>()
        store.subscribe(object : StoreSubscriber<AppState> {
            override fun newState(state: AppState) { synchronized(seen) { seen += state } }
        })
        store.dispatch(AuthActions.SetSubscribeNewslettersAfterSignUp(true))
        waitUntil { synchronized(seen) { seen.any { it.auth.subscribeNewslettersAfterSignUp } } }
    }

    @Test
    fun `a request dispatched at the start reaches the backend and its answer lands in the state`() {
        backend.state.termsOfUseVersions["public"] = "2026-12"
        store.dispatch(com.garvira.android.flux.requests.AuthRequests.GetTermsOfUseVersion())
        waitUntil { store.state.auth.termsOfUseVersion == "2026-12" }
    }

}
