/*
 * Posts a ping for the first sentence of one asset page.
 */
package com.garvira.android.features.reader.activities

import app.reader.pages.AssetPage
import com.garvira.android.flux.actions.ReaderActions

class PostPingTask(private val assetPage: AssetPage, private val activity: ReaderActivity)
{
    suspend fun run() {
        val firstSentence = assetPage.startSentences.await()
        // The page may have been swiped away during the await, so the current page is checked
        // afterwards; a null sentence sends nothing.
        if (assetPage == activity.pagerAdapter?.currentPage && firstSentence != null) {
            activity.store.dispatch(ReaderActions.CreateAndPostCurrentPing(firstSentence.sentenceId))
        }
    }
}
