/*
 * Keeps the pager and the store's reader position in step in both directions. Store position
 * changes that are not swipes start a navigation job that resolves the position, and a loading
 * page is shown meanwhile. The current page's start sentence and its first and last sentence ids
 * are published back to the store. Each of the three jobs holds at most one coroutine, which is
 * cancelled before it is replaced and on detach.
 */
package com.garvira.android.features.reader.activities

import androidx.viewpager.widget.ViewPager
import com.garvira.android.R
import app.reader.pages.AssetPage
import app.reader.pages.PageAdapter
import app.reader.pages.SegmentationPage
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderPageInfo
import com.garvira.android.models.ReaderPosition
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReaderActivityNavigator(
    private val activity: ReaderActivity
): ReaderActivity.ReaderActivityListener
{
    private var pageJob: Job? = null
    private var positionJob: Job? = null

    private var sourceJob: Job? = null

    fun showPage(toPage: PageAdapter.Page) {
        val lastPage = activity.pagerAdapter?.currentPage
        if (toPage == lastPage) {
            return
        }
        // Animate only when moving to a neighbouring page
        val smoothScroll = lastPage?.next() == toPage || lastPage?.previous() == toPage
        activity.pagerAdapter?.currentPage = toPage
        activity.findViewById<ViewPager>(R.id.app_reader_pager).setCurrentItem(
            toPage.depth(), smoothScroll)
    }

    fun publishCurrentPageInfo() {
        // Cancelling first stops a lookup for an earlier page from publishing after this one.
        pageJob?.cancel()
        pageJob = null
        val assetPage = activity.pagerAdapter?.currentPage as? AssetPage
        if (assetPage == null) {
            activity.store.dispatch(ReaderActions.SetCurrentPageInfo(null))
            return
        }

        pageJob = activity.launch {
            // The two lookups are awaited in turn, and either id may be null.
            val firstSentenceId = assetPage.firstVisibleSentences.await()?.sentenceId
            val lastSentenceId = assetPage.lastSentences.await()?.sentenceId
            activity.store.dispatch(ReaderActions.SetCurrentPageInfo(
                ReaderPageInfo(firstSentenceId, lastSentenceId)
            ))
        }
    }

    fun publishCurrentPosition(source: ReaderPosition.Source) {
        sourceJob?.cancel()
        sourceJob = null
        // Non-asset pages publish nothing, although the earlier job has already been cancelled.
        val assetPage = activity.pagerAdapter?.currentPage as? AssetPage ?: return
        sourceJob = activity.launch {
            val startSentence = assetPage.startSentences.await()
            if (startSentence != null) {
                activity.let { activity ->
                    activity.store.dispatch(ReaderActions.SetCurrentPosition(
                        ReaderPosition.Sentence(startSentence.sentenceId, source)
                    ))
                }
            }
        }
    }

    private fun handlePosition(position: ReaderPosition) {
        positionJob?.cancel()
        // The counter is raised before launch and lowered by the completion handler, which also
        // runs on cancellation, so every increment is paired.
        activity.loadCounter.increment()
        // UNDISPATCHED runs goToPosition at once up to its first suspension. A position resolved
        // without suspending is therefore complete before isCompleted is checked, and no loading
        // page is shown.
        positionJob = activity.launch(start = CoroutineStart.UNDISPATCHED) {
            goToPosition(activity, position, this@ReaderActivityNavigator)
        }.apply {
            invokeOnCompletion(LoadCounterDecrementer(activity))
            // Show a loading page while the position is still being resolved
            if (!isCompleted) {
                val assets = activity.readerControllerOf()?.segmentation
                showPage(SegmentationPage(position, assets, delayLoadingIndicator = true,
                    fragmentManager = activity.supportFragmentManager))
            }
        }
    }

    override fun onStateChanged(state: AppState, previousState: AppState?) {
        // Unchanged positions are ignored, so unrelated state updates don't restart navigation.
        if (previousState?.reader?.navigationStack?.currentPosition ==
            state.reader.navigationStack.currentPosition) {
            return
        }
        state.reader.navigationStack.currentPosition?.let {
            // Swipe positions describe the page already on screen, so they are not navigated to.
            if (it.source != ReaderPosition.Source.Swipe) {
                handlePosition(it)
            }
        }
    }

    // Cancelling positionJob here also triggers its counter decrement.
    override fun detach() {
        positionJob?.let {
            it.cancel()
            positionJob = null
        }
        sourceJob?.let {
            it.cancel()
            sourceJob = null
        }
        pageJob?.let {
            it.cancel()
            pageJob = null
        }
        super.detach()
    }
}
