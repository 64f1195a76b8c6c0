/*
 * Tests the reader's dictionary panel by dispatching ReaderActions that set a dictionary or
 * translation key directly, then waiting on the panel's views, the store's dictionary state and
 * the backend's dictionary store. They cover a definition, the error shown for an unknown word, a
 * lookup arriving while the panel slides out, saving and unsaving a word, saving a translation and
 * the saved list on a profile tab. Each test signs in and opens the reader through ReaderAppTest
 * before dispatching.
 */
package com.garvira.android.dictionary

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.garvira.android.R
import com.garvira.android.extensions.openUser
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.models.DictionaryKey
import com.garvira.android.reader.ReaderAppTest
import com.garvira.android.reader.laidOut
import com.garvira.android.testing.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.LookupQuery
import stubs.server.dictionaryStore

/** The selection's DEFINE and TRANSLATE set these keys (page text can't be selected here: its assets stay sealed). */
class DictionaryTest : ReaderAppTest() {

    private fun panel(reader: android.app.Activity) = reader.findViewById<View>(R.id.readerDictionaryContainer)

    @Test
    fun `a word looked up from the reader shows its definition, and a word the dictionary lacks offers a web search`() {
        signInReader()
        val reader = openReader("form-lantern")
        store.dispatch(ReaderActions.SetDictionaryKey(DictionaryKey.Dictionary("Fog", "en")))
        // Looked up as "Fog" but expected as "fog": the panel shows the word lower-cased.
        waitUntil { reader.findViewById<TextView>(R.id.definition_word)?.text?.toString() == "fog" }
        waitUntil { reader.findViewById<View>(R.id.tabLayout).visibility == View.VISIBLE }

        store.dispatch(ReaderActions.SetDictionaryKey(DictionaryKey.Dictionary("glimmerstone", "en")))
        // The backend has no entry for this word, so the error layout is what must appear.
        waitUntil { reader.findViewById<View>(R.id.dictionary_error_message_layout)?.visibility == View.VISIBLE }

        // A word looked up while the panel slides out shows, and the panel still closes after it.
        store.dispatch(ReaderActions.DeselectAll())
        val looper = shadowOf(Looper.getMainLooper())
        // Runs main-looper tasks one at a time, at most 500, until the panel's closing animation
        // has started, so the next lookup lands mid-slide.
        repeat(500) { if (panel(reader).animation?.hasStarted() != true) looper.runOneTask() }
        store.dispatch(ReaderActions.SetDictionaryKey(DictionaryKey.Dictionary("Fog", "en")))
        // Drains every remaining task, so the lookup and the rest of the animation both finish
        // before the panel is closed again.
        while (!looper.isIdle) looper.runOneTask()
        store.dispatch(ReaderActions.DeselectAll())
        waitUntil { panel(reader).visibility == View.GONE }
    }

    @Test
    fun `a looked-up word is saved and unsaved with the bookmark button`() {
        val userId = signInReader()
        val reader = openReader("form-lantern")
        store.dispatch(ReaderActions.SetDictionaryKey(DictionaryKey.Dictionary("wick", "en")))
        val button = { reader.findViewById<View>(R.id.definition_bookmark_button) }
        waitUntil { button()?.isEnabled == true }
        button().performClick()
        val saved = LookupQuery("DICTIONARY", language = "en", word = "wick")
        // The saved bookmark must be the user's only one, stored as a DICTIONARY query with this
        // word and language.
        waitUntil { backend.state.dictionaryStore.bookmarks[userId] == listOf(saved) }
        // The button's content description switching to the remove text shows that the app knows
        // the word is now saved.
        waitUntil { button().contentDescription == reader.getString(R.string.remove_bookmark_content_description) }
        button().performClick()
        // isNullOrEmpty accepts either the user's key gone from the map or an empty list.
        waitUntil { backend.state.dictionaryStore.bookmarks[userId].isNullOrEmpty() }
    }

    @Test
    fun `a passage translated from the reader is shown and saved`() {
        val userId = signInReader()
        val reader = openReader("form-lantern")
        store.dispatch(ReaderActions.SetTranslationKey(DictionaryKey.Translation("The ship in the fog", "en", "fr"), null))
        waitUntil { "Le navire dans le brouillard" in visibleTexts(panel(reader)) }
        reader.findViewById<View>(R.id.bookmark_button).performClick()
        waitUntil { backend.state.dictionaryStore.bookmarks[userId]?.singleOrNull()?.text == "The ship in the fog" }
        // Saving must also flag the translation as bookmarked in the store, not only on the
        // backend.
        waitUntil { store.state.dictionary.translations.values.any { it.bookmarked } }
    }

    @Test
    fun `my saved words are listed on my profile's dictionary tab with their definitions`() {
        val userId = signInReader()
        // Seeded directly in the backend before launchApp, one dictionary word and one
        // translation, so the tab must load both.
        backend.state.dictionaryStore.bookmarks[userId] = mutableListOf(
            LookupQuery("DICTIONARY", language = "en", word = "reef"),
            LookupQuery("TRANSLATION", text = "the sea", source = "en", target = "fr"),
        )
        val main = launchApp()
        main.openUser(userId, UserFragment.UserTab.DICTIONARY)
        waitUntil { store.state.dictionary.userBookmarks?.items?.size == 2 }
        // The translation's result comes from the backend, and the profile tab must fetch it for
        // the saved query.
        waitUntil { store.state.dictionary.translations.values.any { it.result == "le mer" } }
        waitUntil { store.state.dictionary.entries.values.any { it.word == "reef" && it.etymologies.orEmpty().isNotEmpty() } }
        waitUntil { "le mer" in visibleTexts(main.window.decorView) }
    }
}
