/*
 * Seeds a friend's reaction on an author, then taps it in the author page's ReactionStrip. The
 * first tap adds the reader's own reaction and raises the count from 1 to 2. Tapping the 2 removes
 * it again, leaving the reader with no reactions in the backend.
 */
package com.garvira.android.annotations

import android.view.View
import com.garvira.android.components.ReactionStrip
import com.garvira.android.extensions.openAuthor
import com.garvira.android.reader.ReaderAppTest
import com.garvira.android.reader.clickText
import com.garvira.android.testing.visibleTexts
import org.junit.Test
import stubs.server.Audience
import stubs.server.StoredReaction
import stubs.server.annotationStore
import stubs.server.befriend

/** A readmoji can't be shown here (ReactionView's GIF view needs a native library), so the strip's emoji path. */
class ReactionStripTest : ReaderAppTest() {

    @Test
    fun `a reaction tapped in an author's reaction strip is added as mine, and tapped again is removed`() {
        val userId = signInReader()
        val neighbour = backend.state.register("neighbour", "password1", "neighbour@example.com")
        backend.state.befriend(userId, neighbour.id)
        backend.state.annotationStore.reactions += StoredReaction("authors", "author-merriweather", neighbour.id, "\ud83c\udf38", Audience("EVERYBODY", emptySet(), null, null), 1.0)
        val main = launchApp()
        main.openAuthor("author-merriweather")
        // Waits for a strip showing the count 1 from the seeded reaction.
        waitUntil { views(main.window.decorView).any { it is ReactionStrip && "1" in visibleTexts(it) } }
        views(main.window.decorView).first { it is ReactionStrip }.clickText("1")
        // The added reaction must be stored under this reader on the same author.
        waitUntil { backend.state.annotationStore.reactions.any { it.userId == userId && it.modelId == "author-merriweather" } }
        views(main.window.decorView).first { it is ReactionStrip }.clickText("2")
        waitUntil { backend.state.annotationStore.reactions.none { it.userId == userId } }
    }

    /**
     * Lists a view and all its descendants depth-first, parent before children. A view that isn't
     * a group yields only itself.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
