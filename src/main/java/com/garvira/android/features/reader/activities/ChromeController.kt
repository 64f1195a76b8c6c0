/*
 * Drives the reader's toolbar and system bars from store state. The activity passes each state
 * change to onStateChanged. That method reapplies system UI flags and the toolbar slide only when
 * chrome visibility flips, but refreshes menu visibility, enabled state and the reading-context
 * icon every time. Icon images load into one shared ToolbarIconTarget. onStart schedules an
 * automatic HideChrome dispatch, which hiding the chrome, cancelChromeHide or detach cancel.
 */
package com.garvira.android.features.reader.activities

import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.content.res.AppCompatResources
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import app.core.AppConfig
import app.core.AppHolder
import app.image.ImageUrls
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.garvira.android.R

class ChromeController(private val activity: ReaderActivity) : ReaderActivity.ReaderStateListener {
    private val hideDelayMillis = 3000L
    private var chromeHideJob: Job? = null
    /**
     * Last reading-context target drawn on the icon. It starts null, so a null target on the first
     * update returns early and leaves the inflated icon untouched.
     */
    private var lastChromeState: SharingTarget? = null
    /**
     * One shared target serves every icon load, so cancelRequest on it drops whichever image
     * request is still pending.
     */
    private val toolbarIconTarget = ToolbarIconTarget(activity)

    /**
     * This is the negative toolbar height, placing the toolbar fully above its own top; for
     * example, a 168 px toolbar slides to -168f.
     */
    private val hiddenOffset: Float
        get() = -activity.toolbar.height.toFloat()

    private fun hideChrome() {
        // A hide already in progress still counts as visible, so it is cancelled and restarted
        // from the current offset.
        if (activity.toolbar.visibility != View.VISIBLE) return
        activity.themableToolbar.menu.close()
        activity.toolbar.animate()?.cancel()
        // Visibility turns INVISIBLE only in the end action, so the toolbar stays drawn while it
        // slides out.
        activity.toolbar.animate()
            .setDuration(activity.resources.getInteger(R.integer.chrome_animation_duration).toLong())
            .setInterpolator(AccelerateInterpolator())
            .translationY(hiddenOffset)
            .withEndAction { activity.toolbar.visibility = View.INVISIBLE }
            .start()
    }

    private fun showChrome() {
        // Skips only a fully shown toolbar; one that is visible but still offset is animated
        // again.
        if (activity.toolbar.visibility == View.VISIBLE && activity.toolbar.translationY == 0f) return
        // Restarting from the hidden offset makes the slide-in cover the full height, even after a
        // half-finished hide.
        activity.toolbar.translationY = hiddenOffset
        activity.toolbar.animate()?.cancel()
        activity.toolbar.animate()
            .setDuration(activity.resources.getInteger(R.integer.chrome_animation_duration).toLong())
            .setInterpolator(DecelerateInterpolator())
            .translationY(0f)
            .start()
        activity.toolbar.visibility = View.VISIBLE
    }

    override fun onStateChanged(state: AppState, previousState: AppState?) {
        // With a null previousState this compares null with a Boolean and is false, so the system
        // UI is always applied; refreshChromeState relies on this.
        val sameChrome = previousState?.reader?.isChromeVisible == state.reader.isChromeVisible
        if (!sameChrome) {
            applySystemUi(state.reader.isChromeVisible)
        }
        updateMenuItems(state)
    }

    private fun applySystemUi(isChromeVisible: Boolean) {
        if (!isChromeVisible) {
            // The chrome is hiding anyway, so a pending auto-hide must not dispatch HideChrome
            // again.
            cancelChromeHide()
        }
        // Layout flags stay set; the hide/fullscreen/immersive flags follow the chrome visibility.
        val flags = activity.window.decorView.systemUiVisibility
        val updatedFlags = flags or 0x0700
        activity.window.decorView.systemUiVisibility = if (isChromeVisible) {
            updatedFlags and 0x0806.inv()
        } else {
            updatedFlags or 0x0806
        }
        if (isChromeVisible) showChrome() else hideChrome()
    }

    private fun updateMenuItems(state: AppState) {
        // canShowSegmentId needs both a form id and a segmentation stored under the reader's
        // segmentation id; it gates every item's enabled state and the bottom bar.
        val segmentation = state.segmentations.objects[state.reader.segmentationId]
        val canShowSegmentId = state.reader.formId != null && segmentation != null
        val sentences = activity.readerControllerOf()
        // Follows segmentation, then current sentenceId, then asset id, then resource layout mode;
        // any missing link yields null.
        val assetMode = if (segmentation != null) {
            val currentPosition = state.reader.navigationStack.currentPosition
            val sentenceId = currentPosition?.sentenceId
            val assetId = if (sentenceId != null) {
                sentences?.segmentation?.assetForSentence(sentenceId.toInt())
            } else {
                null
            }
            segmentation.resources?.get(assetId)?.layout?.mode
        } else {
            null
        }
        for (item in activity.menuItemsOf()) {
            item.isVisible = when (item.itemId) {
                // Settings is hidden only for "pre-paginated" assets; a null mode leaves it shown.
                R.id.action_reader_settings -> !state.reader.search.isOpened && assetMode != "pre-paginated"
                R.id.action_search, R.id.action_close -> true
                R.id.action_table_of_contents, R.id.action_reading_context -> !state.reader.search.isOpened
                // With search closed, exactly one of add or remove bookmark shows, depending on
                // whether bookmarksOf() is empty.
                R.id.action_add_bookmark -> activity.bookmarksOf().isEmpty() && !state.reader.search.isOpened
                R.id.action_remove_bookmark -> !activity.bookmarksOf().isEmpty() && !state.reader.search.isOpened
                R.id.action_debug -> AppConfig.isEducationDebug && !state.reader.search.isOpened
                // Their current visibility is ANDed in, so this pass can hide play and pause
                // during search but never reveal one that is hidden.
                R.id.action_play_audio, R.id.action_pause_audio -> item.isVisible && !state.reader.search.isOpened
                else -> !state.reader.search.isOpened
            }
            // Settings stays usable while its panel is open; every other item is disabled then.
            item.isEnabled = if (item.itemId == R.id.action_reader_settings) {
                canShowSegmentId
            } else {
                canShowSegmentId && !state.reader.isSettingsPanelVisible
            }
            if (item.itemId == R.id.action_reading_context) {
                updateToolbarIcon(item, state)
            }
        }
        activity.bottomBar.isEnabled = canShowSegmentId
    }

    private fun updateToolbarIcon(item: MenuItem, state: AppState) {
        val size = activity.resources.getDimensionPixelSize(R.dimen.toolbar_icon_size)
        val target = state.reader.readingContext?.resolveTarget(state)
        // Equal targets skip reloading. The cache updates before any load, so a failed image is
        // not retried until the target changes.
        if (target == lastChromeState) return
        lastChromeState = target
        if (target == null) {
            AppHolder.imageLoader.cancelRequest(toolbarIconTarget)
            item.icon = null
            return
        }
        // Each branch cancels the pending load first, so a late bitmap cannot overwrite the new
        // icon.
        when (target) {
            is SharingTarget.NoTarget -> {
                AppHolder.imageLoader.cancelRequest(toolbarIconTarget)
                item.icon = AppCompatResources.getDrawable(activity, R.drawable.ic_reading_context_none)
            }
            is SharingTarget.PrivacyTarget -> {
                AppHolder.imageLoader.cancelRequest(toolbarIconTarget)
                item.icon = AppCompatResources.getDrawable(activity, target.getLabelResId())
            }
            is SharingTarget.GroupTarget -> {
                AppHolder.imageLoader.cancelRequest(toolbarIconTarget)
                // The placeholder reaches the item through onPrepareLoad and the bitmap through
                // onBitmapLoaded.
                ImageUrls.withWidth(target.group.imageUrlOrDefault, size)
                    .let { AppHolder.imageLoader.load(it).placeholder(R.drawable.ic_reading_context_placeholder).into(toolbarIconTarget) }
                return
            }
            is SharingTarget.CourseTarget -> {
                AppHolder.imageLoader.cancelRequest(toolbarIconTarget)
                ImageUrls.withWidth(target.course.imageUrlOrDefault, size)
                    .let { AppHolder.imageLoader.load(it).placeholder(R.drawable.ic_reading_context_placeholder).into(toolbarIconTarget) }
                return
            }
            is SharingTarget.SchoolTarget -> {
                AppHolder.imageLoader.cancelRequest(toolbarIconTarget)
                ImageUrls.withWidth(target.school.imageUrlOrDefault, size)
                    .let { AppHolder.imageLoader.load(it).placeholder(R.drawable.ic_reading_context_placeholder).into(toolbarIconTarget) }
                return
            }
            else -> return
        }
        // Reached only after the NoTarget and PrivacyTarget branches; the image branches and
        // unknown targets return before it.
        activity.themableToolbar.onThemeChanged(state.reader.settings.theme)
    }

    fun cancelChromeHide() {
        chromeHideJob?.cancel()
        chromeHideJob = null
    }

    /**
     * Reruns the full update from the current store state with no previous state, so the system UI
     * is reapplied too; does nothing without a state.
     */
    fun refreshChromeState() {
        val state = activity.stateOf() ?: return
        onStateChanged(state, null)
    }

    override fun onStart() {
        super.onStart()
        // Runs on the activity's scope; after 3000 ms it dispatches HideChrome, whose state change
        // comes back through onStateChanged.
        chromeHideJob = activity.launch {
            delay(hideDelayMillis)
            activity.store.dispatch(ReaderActions.HideChrome())
        }
    }

    override fun detach() {
        // Cancelling first stops the timer from dispatching after the listener is detached.
        cancelChromeHide()
        super.detach()
    }
}
