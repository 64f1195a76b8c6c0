/*
 * Tests the quote page against data seeded straight into the stub backend rather than posted
 * through the app. The first test has a neighbour highlight and react to a passage for everybody,
 * then checks the counts in the page's tabs. The second opens the share screen with only the
 * quote's id.
 */
package com.garvira.android.annotations

import com.garvira.android.extensions.openQuote
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.quote.activities.QuoteShareActivity
import com.garvira.android.models.ReadingContext
import com.garvira.android.reader.ReaderAppTest
import com.garvira.android.reader.startedActivity
import com.garvira.android.testing.visibleTexts
import org.junit.Test
import stubs.server.Audience
import stubs.server.StoredHighlight
import stubs.server.StoredQuote
import stubs.server.StoredReaction
import stubs.server.annotationStore
import stubs.server.quoteBook

class QuotePageTest : ReaderAppTest() {

    @Test
    fun `a quote page counts the passage's notes, highlighters and reactions in its tabs`() {
        signInReader()
        // A second account, so the counts come from someone other than the signed-in reader.
        val neighbour = backend.state.register("neighbour", "password1", "neighbour@example.com")
        backend.state.quoteBook.quotes["quote-form-lantern-2"] = StoredQuote("quote-form-lantern-2", "form-lantern", "seg-form-lantern", 2, "Martha Crane had lived in it for all of her fourteen years.")
        // An EVERYBODY audience, so the signed-in reader may see the neighbour's items.
        val everybody = Audience("EVERYBODY", emptySet(), null, null)
        backend.state.annotationStore.highlights += StoredHighlight("quote-form-lantern-2", neighbour.id, "yellow", 1.0, everybody)
        backend.state.annotationStore.reactions += StoredReaction("quotes", "quote-form-lantern-2", neighbour.id, "\ud83c\udf38", everybody, 1.0)
        val main = launchApp()
        // Opens on the highlights tab with the Everybody reading context.
        main.openQuote(QuoteFragment.QuoteMode.Feed, quoteId = "quote-form-lantern-2", readingContext = ReadingContext.Everybody, initialTab = QuoteFragment.QuoteTab.HIGHLIGHTS)
        // The tabs count the notes, highlighters and reactions that the reader may see.
        waitUntil { visibleTexts(main.window.decorView).containsAll(listOf("0", "1", "🌸 1")) }
    }

    @Test
    fun `a quote opened for sharing by its id alone shows its sentence once fetched`() {
        signInReader()
        backend.state.quoteBook.quotes["quote-form-lantern-2"] = StoredQuote("quote-form-lantern-2", "form-lantern", "seg-form-lantern", 2, "Martha Crane had lived in it for all of her fourteen years.")
        val main = launchApp()
        // No quote object is passed, so the sentence must come from the backend's quote book.
        QuoteShareActivity.start(main, quoteId = "quote-form-lantern-2", readingContext = ReadingContext.Everybody)
        val share = startedActivity(QuoteShareActivity::class.java)
        waitUntil { visibleTexts(share.window.decorView).any { "Martha Crane had lived in it" in it } }
    }
}
