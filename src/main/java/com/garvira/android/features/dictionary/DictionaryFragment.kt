/*
 * Shows a dictionary entry for one word, either as a popup or as an inline cell, and renders it
 * from the app store state. A back/forward navigation stack of dictionary keys decides which entry
 * is mapped from state. Each change to that stack replaces it, remaps the props and resets the tab
 * helper. On start the fragment dispatches a Define request for the current key. Render then
 * switches between an error panel, a loading bar and definition/synonym tabs. Child tab fragments
 * report word clicks back here, and the stack is kept across recreation as JSON in the instance
 * state.
 */
package com.garvira.android.features.dictionary

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.garvira.android.R
import com.garvira.android.extensions.dictionaryKey
import com.garvira.android.extensions.getStringResourceByName
import com.garvira.android.extensions.openWebSearch
import com.garvira.android.extensions.postingContext
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.PostingContext
import com.garvira.android.models.definitionsCount
import com.garvira.android.models.synonymsCount
import com.garvira.android.ui.base.StoreFragment
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

import app.core.AppConfig
import app.core.AppHolder
import tts.SpeechRequest

import com.google.gson.reflect.TypeToken

import java.util.Locale

class DictionaryFragment : StoreFragment<DictionaryFragment.Props>(R.layout.dictionary_view), OnWordSelectedListener {
    enum class DisplayMode {
        CELL, POPUP;
        val isCell get() = this == CELL
    }

    /**
     * Throws IllegalStateException when the stack holds no current key; state mapping, the tab
     * props build and the onStart request all go through it.
     */
    private val requireDictionary get() = navigationStack.currentKey ?: throw IllegalStateException()
    /**
     * Parses the "mode" argument that create stores with toString; missing arguments or a missing
     * value throw, and an unknown name makes valueOf throw.
     */
    private val mode get() = arguments?.run { DisplayMode.valueOf(getString("mode") ?: throw IllegalStateException()) } ?: throw IllegalStateException()
    /**
     * When set, word clicks are handed to this listener instead of navigating inside this
     * fragment.
     */
    private var listener: OnWordSelectedListener? = null

    /**
     * key is the key that was requested; normalKey is rebuilt from the loaded entry's own word
     * with the same language tag, so it stays null until the entry arrives.
     */
    data class Props(
        val key: DictionaryKey.Dictionary,
        val normalKey: DictionaryKey.Dictionary?,
        val entry: DictionaryEntry?,
        val isBookmarked: Boolean?,
    ) {
        companion object {
            fun fromState(state: AppState, key: DictionaryKey.Dictionary): Props {
                val entry = state.dictionary.entries[key]
                val normalKey = entry?.let { DictionaryKey.Dictionary(it.word, key.languageTag) }
                // Comparing the any result with true turns a missing bookmark list into false, so
                // this value is never null even though Props allows null.
                val isBookmarked = state.dictionary.userBookmarks?.items?.any { it.query.key == normalKey } == true

                return Props(key, normalKey, entry, isBookmarked)
            }
        }
    }

    /**
     * Props always follow the current key of the navigation stack, so navigating changes what is
     * read from the same state.
     */
    override fun mapStateToProps(state: AppState): Props = Props.fromState(state, requireDictionary)

    override fun render(props: Props, prevProps: Props?) {
        // Render can run after the view is gone; nothing is drawn then.
        val view = view ?: return

        // Error message vs. main content
        if (props.entry != null && props.entry.etymologies.isNullOrEmpty()) {
            // A loaded entry whose etymologies are null or empty counts as no result, so the
            // content is hidden and a web search of the entry's word is offered; an entry that is
            // still loading is null and takes the other branch.
            view.findViewById<ScrollView>(R.id.definitions_scroll_view).isVisible = false
            view.findViewById<ConstraintLayout>(R.id.dictionary_error_message_layout).isVisible = true
            view.findViewById<MaterialButton>(R.id.dictionary_error_message_button).setOnClickListener {
                eventReporter.logEvent("Search Defined Text")
                view.context.openWebSearch(props.entry.word)
            }
        } else {
            view.findViewById<ScrollView>(R.id.definitions_scroll_view).isVisible = true
            view.findViewById<ConstraintLayout>(R.id.dictionary_error_message_layout).isVisible = false

            // Header action bar

            // 1. Word
            val word = if (props.normalKey != null) props.normalKey.word else props.key.word
            // The normalized word wins over the requested one once the entry is loaded, so the
            // header shows the entry's own spelling.
            view.findViewById<TextView>(R.id.definition_word).text = word

            /// 2. Speaker button
            view.findViewById<MaterialButton>(R.id.text_speaker_button).setOnClickListener {
                eventReporter.logEvent("Listen to Defined Text")
                // Each request gets a random id, and the locale comes from the requested key's
                // language tag rather than from the device.
                AppHolder.ttsController.speak(listOf(SpeechRequest(kotlin.random.Random.nextInt(), word)), Locale.forLanguageTag(props.key.languageTag), null)
            }

            // 3. Arrow buttons
            if (navigationStack.canGoBack() || navigationStack.canGoForward()) {
                // Both arrows appear when either direction is possible, and each one is enabled
                // only for its own direction.
                view.findViewById<ImageButton>(R.id.arrow_left_button).isEnabled = navigationStack.canGoBack()
                view.findViewById<ImageButton>(R.id.arrow_left_button).isVisible = true

                view.findViewById<ImageButton>(R.id.arrow_right_button).isEnabled = navigationStack.canGoForward()
                view.findViewById<ImageButton>(R.id.arrow_right_button).isVisible = true
            } else {
                view.findViewById<ImageButton>(R.id.arrow_left_button).isVisible = false
                view.findViewById<ImageButton>(R.id.arrow_right_button).isVisible = false
            }

            // 4. Bookmark button
            val bookmarkButton = view.findViewById<ImageButton>(R.id.definition_bookmark_button)
            // A filled icon needs both the bookmark flag and a known normalKey, and its click goes
            // through removal confirmation. Otherwise the click adds a bookmark only when the flag
            // is false and both normalKey and entry exist; in every other case the listener is
            // null.
            val bookmarkClickListener = if (props.isBookmarked == true && props.normalKey != null) {
                bookmarkButton.setImageResource(R.drawable.bookmark_filled)
                bookmarkButton.contentDescription = getString(R.string.remove_bookmark_content_description)
                TooltipCompat.setTooltipText(bookmarkButton, getString(R.string.remove_bookmark_content_description))
                View.OnClickListener { confirmRemoveBookmark(props.normalKey, view.context) }
            } else {
                bookmarkButton.setImageResource(R.drawable.bookmark_unfilled)
                bookmarkButton.contentDescription = getString(R.string.add_bookmark_content_description)
                TooltipCompat.setTooltipText(bookmarkButton, getString(R.string.add_bookmark_content_description))
                when {
                    props.isBookmarked == false && props.normalKey != null && props.entry != null ->
                        View.OnClickListener {
                            eventReporter.logEvent("Add Definition Bookmark")
                            store.dispatch(DictionaryRequests.AddBookmark(props.normalKey, props.entry))
                        }
                    else -> null
                }
            }
            bookmarkButton.setOnClickListener(bookmarkClickListener)
            // A null listener leaves the button disabled, for example while the entry is still
            // loading and normalKey is null.
            bookmarkButton.isEnabled = bookmarkButton.hasOnClickListeners()
            bookmarkButton.isVisible = true

            // 5. Open in browser button
            view.findViewById<MaterialButton>(R.id.definition_open_in_browser_button).setOnClickListener {
                eventReporter.logEvent("Search Defined Text")
                view.context.openWebSearch(word)
            }

            // No entry yet means the Define request is still pending, so the progress bar replaces
            // the tabs.
            if (props.entry == null) {
                view.findViewById<ProgressBar>(R.id.dictionary_progress_bar).isVisible = true
                view.findViewById<TabLayout>(R.id.tabLayout).isVisible = false
                view.findViewById<View>(R.id.tab_content).isVisible = false
            } else {
                view.findViewById<ProgressBar>(R.id.dictionary_progress_bar).isVisible = false
                view.findViewById<TabLayout>(R.id.tabLayout).isVisible = true
                view.findViewById<View>(R.id.tab_content).isVisible = true
            }
        }

    }

    /**
     * Replaced as a whole through updateNavigation; the stack's goBack, goForward and navigateTo
     * each return a stack that is assigned back here.
     */
    private var navigationStack = DictionaryNavigationStack()

    /**
     * Lazy, so the host is built only once a transition first asks for it.
     */
    private val tabHost by lazy { TabHost(this) }

    /**
     * Gives Gson the concrete generic type it needs to rebuild the stack from JSON.
     */
    class NavigationStackToken : TypeToken<DictionaryNavigationStack>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /**
         * A saved stack keeps the back/forward history across recreation; without one, a fresh
         * stack starts at the key from the arguments.
         */
        val json = savedInstanceState?.getString("navigation_stack")
        val savedNavigationStack = json?.let { AppConfig.createGson().create().fromJson<DictionaryNavigationStack>(it, NavigationStackToken().type) }
        updateNavigation(savedNavigationStack ?: DictionaryNavigationStack(currentKey = arguments?.dictionaryKey))

        view.setBackgroundResource(0)
        if (mode.isCell) {
            // In cell mode the scroll view wraps its content height, so it no longer fills a fixed
            // area.
            view.findViewById<ScrollView>(R.id.definitions_scroll_view).layoutParams = view.findViewById<ScrollView>(R.id.definitions_scroll_view).layoutParams.also {
                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        view.findViewById<ImageButton>(R.id.arrow_left_button).apply {
            TooltipCompat.setTooltipText(this, getString(R.string.arrow_back_navigation_tooltip_text))

            setOnClickListener { goBack() }
        }

        view.findViewById<ImageButton>(R.id.arrow_right_button).apply {
            TooltipCompat.setTooltipText(this, getString(R.string.arrow_forward_navigation_tooltip_text))

            setOnClickListener { goForward() }
        }
    }

    /**
     * Cell mode asks for confirmation before removing, while popup mode removes at once.
     */
    private fun confirmRemoveBookmark(key: DictionaryKey.Dictionary, context: Context) {
        if (mode.isCell) {
            AlertDialog.Builder(context).apply {
                setMessage(R.string.remove_definition_bookmark_cell_confirm_message)
                setPositiveButton(R.string.remove_definition_bookmark_cell_button_label) { _, _ -> removeBookmark(key) }
                setNegativeButton(R.string.cancel_button_label, null)
                show()
            }
        } else {
            removeBookmark(key)
        }
    }

    private fun removeBookmark(key: DictionaryKey.Dictionary) {
        eventReporter.logEvent("Remove Definition Bookmark")
        store.dispatch(DictionaryRequests.RemoveBookmark(key))
    }

    /**
     * Tab transitions are driven by the lazily built tab host.
     */
    override val transitionCallback: TabRenderer.TabRendererProvider get() = tabHost

    override fun onWordSelected(dictionaryKey: DictionaryKey.Dictionary) {
        eventReporter.logEvent("Click Dictionary Link")
        // The local copy lets the null check hold inside the branch. With a listener the click is
        // only forwarded; otherwise this fragment navigates in place and requests the new
        // definition.
        val listener = this.listener
        if (listener != null) {
            listener?.onWordSelected(dictionaryKey)
        } else {
            updateNavigation(navigationStack.navigateTo(dictionaryKey))
            store.dispatch(DictionaryRequests.Define(dictionaryKey, postingContext))
        }
    }

    private enum class TabType : TabRenderer.TabType {
        DEFINITIONS,
        SYNONYMS,
    }

    private inner class TabsProvider(private val key: DictionaryKey.Dictionary?, private val entry: DictionaryEntry?) : TabRenderer.TabRendererProps {
        override fun getTabText(tabType: TabRenderer.TabType, context: Context): CharSequence {
            // An entry that has not loaded, or that has null etymologies, gets blank tab labels.
            if (entry?.etymologies == null) return ""

            return when (tabType as TabType) {
                // A missing count falls back to 0 both for picking the plural form and for the
                // number shown.
                TabType.DEFINITIONS -> requireContext().resources.getQuantityString(R.plurals.dictionary_entry_definition_count, entry.definitionsCount ?: 0, entry.definitionsCount ?: 0)
                TabType.SYNONYMS -> requireContext().resources.getQuantityString(R.plurals.dictionary_entry_synonyms_count, entry.synonymsCount ?: 0, entry.synonymsCount ?: 0)
            }
        }

        override val tabTypes: List<TabType>

        init {
            // The tab set follows synonymsCount: null (no entry) gives no tabs, 0 gives
            // definitions only, and for example 3 gives both tabs in enum order.
            tabTypes = when (entry?.synonymsCount) {
                null -> {
                    emptyList()
                }
                0 -> {
                    listOf(TabType.DEFINITIONS)
                }
                else -> {
                    TabType.values().toList()
                }
            }
        }

        override fun createFragment(tabRenderer: TabRenderer, tabType: TabRenderer.TabType): Fragment {
            // With no key, an empty placeholder fragment fills the tab.
            if (key == null) return Fragment()

            return when (tabType as TabType) {
                TabType.DEFINITIONS -> {
                    // Child fragments get this fragment as their listener, so link clicks inside
                    // the tabs come back to onWordSelected.
                    DictionaryEntryFragment.newInstance(key, readExpandedArg)
                        .also { it.listener = this@DictionaryFragment }
                }
                TabType.SYNONYMS -> {
                    SynonymsFragment.newInstance(key)
                        .also { it.listener = this@DictionaryFragment }
                }
            }
        }
    }

    /**
     * Bridges the tab renderer to this fragment's child fragment manager and tab views.
     */
    private class TabHost(private val fragment: DictionaryFragment) : TabRenderer.TabRendererProvider {
        override val fragmentManager get() = fragment.childFragmentManager
        override val tabLayout get() = fragment.requireView().findViewById<TabLayout>(R.id.tabLayout)
        override val containerId get() = R.id.tab_content
        override val defaultTabType get() = TabType.DEFINITIONS

        override fun buildTabRendererProps(state: AppState): TabRenderer.TabRendererProps {
            // Props are rebuilt from the current key on every call, so the tabs follow navigation.
            val props = Props.fromState(state, fragment.requireDictionary)
            return fragment.TabsProvider(key = props.key, entry = props.entry)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the stack as JSON under the same key that onViewCreated reads back.
        outState.putJsonValue("navigation_stack", navigationStack)
    }

    fun setListener(listener: OnWordSelectedListener?) {
        this.listener = listener
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the entry for the current key is requested again whenever the
        // fragment becomes visible.
        store.dispatch(DictionaryRequests.Define(requireDictionary, postingContext))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val postingContext get() = arguments?.postingContext
    /**
     * getBoolean returns false when the value is missing, so this throws only when there are no
     * arguments at all.
     */
    private val readExpandedArg get() = arguments?.getBoolean("is_expanded") ?: throw IllegalStateException()

    private fun goBack() {
        updateNavigation(navigationStack.goBack())
    }

    private fun goForward() {
        updateNavigation(navigationStack.goForward())
    }

    /**
     * The stack is assigned before invalidateStore, so the remap reads the new current key; the
     * helper reset then runs only if a helper exists.
     */
    private fun updateNavigation(value: DictionaryNavigationStack) {
        navigationStack = value
        invalidateStore()
        fragmentHelper?.reset()
    }

    companion object {
        /**
         * Packs key, posting context, mode name and the expanded flag into arguments, which the
         * getters above read back later.
         */
        fun create(
            key: DictionaryKey.Dictionary,
            postingContext: PostingContext?,
            mode: DisplayMode = DisplayMode.POPUP,
            isExpanded: Boolean = true
        ): DictionaryFragment {
            return DictionaryFragment().apply {
                arguments = Bundle().apply {
                    dictionaryKey = key
                    this.postingContext = postingContext
                    putString("mode", mode.toString())
                    putBoolean("is_expanded", isExpanded)
                }
            }
        }

        /**
         * Looks up a string named after the tag, for example "noun" leads to
         * dictionary_pos_tag_noun, and uses the generic "other" label when no such resource
         * exists.
         */
        fun getPosLabel(context: Context, posTag: String): CharSequence {
            return context.getStringResourceByName("dictionary_pos_tag_$posTag")
                ?: context.getString(R.string.dictionary_pos_tag_other)
        }
    }
}
