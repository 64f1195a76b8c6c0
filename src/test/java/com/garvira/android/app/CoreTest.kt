/*
 * Checks the app's store from end to end: a dispatched action reaches a subscriber through the
 * store's middleware and reducers, a request action goes to the backend and its answer is written
 * into the state, and persisted state survives a round trip through shared preferences and the
 * Gson that StatePersistence builds. Each test works on the store, the backend state and waitUntil
 * that it inherits from AppTest.
 */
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
        // The checks run on the store as the app builds it, which is a StoreProxy.
        assertTrue(store is StoreProxy<*>)
        val seen = mutableListOf<AppState>()
        store.subscribe(object : StoreSubscriber<AppState> {
            // States may arrive on another thread than the test's, so the list is only read and
            // written under its own lock.
            override fun newState(state: AppState) { synchronized(seen) { seen += state } }
        })
        store.dispatch(AuthActions.SetSubscribeNewslettersAfterSignUp(true))
        // The test waits instead of asserting at once, since the new state can reach the
        // subscriber after dispatch returns.
        waitUntil { synchronized(seen) { seen.any { it.auth.subscribeNewslettersAfterSignUp } } }
    }

    @Test
    fun `a request dispatched at the start reaches the backend and its answer lands in the state`() {
        backend.state.termsOfUseVersions["public"] = "2026-12"
        store.dispatch(com.garvira.android.flux.requests.AuthRequests.GetTermsOfUseVersion())
        waitUntil { store.state.auth.termsOfUseVersion == "2026-12" }
    }

    @Test
    fun `state persistence keeps the credentials, restores them and leaves out the marked fields`() {
        launchApp()
        val user = backend.state.register("reader1", "long-password", "reader1@example.org")
        val token = backend.state.openSession(user)
        store.dispatch(AuthActions.SetAuth(Auth.Result(token, user.id), null))
        val prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.app)
        // The token is written to preferences asynchronously, so the test waits for the key before
        // restoring from it.
        waitUntil { prefs.getString("auth_token", null) == token }

        // The lambda gives the default state; the token and id read back must be the ones just
        // stored.
        val restored = StatePersistence.initState { AppState() }
        assertEquals(token, restored.auth.token)
        assertEquals(user.id, restored.auth.id)

        val withVersion = restored.copy(auth = restored.auth.copy(termsOfUseVersion = "v1"))
        val json = StatePersistence.buildGson().toJson(withVersion)
        // The version is set before serialising and comes back null, so the Gson leaves that field
        // out of the JSON.
        assertNull(StatePersistence.buildGson().fromJson(json, AppState::class.java).auth.termsOfUseVersion)
    }
}
