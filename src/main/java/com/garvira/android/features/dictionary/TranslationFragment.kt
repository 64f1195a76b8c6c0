/*
 * A store-driven translation panel for one translation key. mapStateToProps builds Props from the
 * app state together with the fragment's arguments; render then sets the header, the speak and
 * bookmark buttons, the two language pickers, and the result or the spinner from those props. User
 * actions never change the view directly: a language pick dispatches
 * ReaderActions.SetTranslationKey with a new key, and a bookmark tap dispatches an add or remove
 * request, so the view changes only when new props arrive. The arguments written by newInstance
 * (the JSON key, the Source and an optional course id) must be present, because the getters read
 * them on every state mapping and every render.
 */
package com.garvira.android.features.dictionary

import analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.Group
import com.garvira.android.R
import com.garvira.android.extensions.LanguageUtils
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.extensions.setCourseId
import com.garvira.android.extensions.showText
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.PostingContext
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.TranslationEntry
import com.garvira.android.ui.LocaleListAdapter
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton
import com.google.gson.reflect.TypeToken
import app.core.AppConfig
import app.core.AppHolder
import tts.SpeechRequest
import java.util.Locale

class TranslationFragment : StoreFragment<TranslationFragment.Props>(R.layout.fragment_dictionary) {

    /**
     * Holds everything render needs: the requested key, its translation entry if the store has
     * one, the language of the reader's form, and the posting context for bookmarks.
     */
    data class Props(
        val key: DictionaryKey.Translation,
        val entry: TranslationEntry?,
        val formLanguageTag: String?,
        val postingContext: PostingContext?
    ) {
        companion object PropsFactory {
            fun create(state: AppState, key: DictionaryKey.Translation, source: Source, courseId: String?): Props {
                // This is null until the store holds a translation for this exact key, and render
                // shows that case as loading.
                val entry = state.dictionary.translations[key]
                // The form language is looked up from the reader's current form id, so it is null
                // when no form is loaded or the form is not in the store.
                val form = state.forms.objects[state.reader.formId]
                return Props(
                    key, entry, form?.language,
                    when (source) {
                        // Outside the reader, bookmarks are posted to the course when a course id
                        // was given, otherwise to the user's own context, so this branch always
                        // gives a posting context.
                        Source.OTHER ->
                            courseId?.let { ReadingContext.Course(it).asHighlightPostingContext } ?: ReadingContext.Me.asHighlightPostingContext
                        // In the reader the posting context follows the current reading context
                        // and is null when there is none.
                        Source.READER ->
                            state.reader.readingContext?.asHighlightPostingContext
                    }
                )
            }
        }
    }

    /**
     * Each state change rebuilds the props from the argument key, source and course id, combined
     * with the store's translations, forms and reader state.
     */
    override fun mapStateToProps(state: AppState): Props {
        return Props.create(state, getTranslationKey(), getSource(), getCourseId())
    }

    /**
     * capitalize() takes no locale, so it is suppressed here; display names are capitalised only
     * for the label and the field text.
     */
    @SuppressLint("DefaultLocale")
    override fun render(props: Props, prev: Props?) {
        // With no view, as before onCreateView or after onDestroyView, nothing is drawn.
        val view = view ?: return
        // In the reader, the looked-up text is shown with the reader-only group and the language
        // label is hidden; elsewhere it is the reverse, and the label names both languages.
        if (getSource() == Source.READER) {
            view.findViewById<TextView>(R.id.inputTextLabel).showText(props.key.text)
            view.findViewById<Group>(R.id.reader_group).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.languages).visibility = View.GONE
        } else {
            view.findViewById<Group>(R.id.reader_group).visibility = View.GONE
            view.findViewById<TextView>(R.id.inputTextLabel).visibility = View.GONE
            view.findViewById<TextView>(R.id.languages).showText(getString(
                R.string.dictionary_fragment_label,
                LanguageUtils.localeFromTag(props.key.inputLanguageTag)?.displayName?.capitalize(),
                LanguageUtils.localeFromTag(props.key.outputLanguageTag)?.displayName?.capitalize()
            ))
        }

        // Speech uses the input language, because the text being looked up is written in that
        // language.
        view.findViewById<MaterialButton>(R.id.play_button).setOnClickListener { _ ->
            eventReporter.logEvent("Listen to Translated Text")
            val shadowingSpeech = SpeechRequest(kotlin.random.Random.nextInt(), props.key.text)
            AppHolder.ttsController.speak(listOf(shadowingSpeech), Locale.forLanguageTag(props.key.inputLanguageTag))
        }

        val entry = props.entry
        // A null entry counts as not bookmarked, so the add branch is shown while the translation
        // is still loading.
        if (entry != null && entry.bookmarked) {
            view.findViewById<ImageButton>(R.id.bookmark_button).setImageResource(R.drawable.ic_bookmark_added)
            view.findViewById<ImageButton>(R.id.bookmark_button).contentDescription = getString(R.string.remove_translation)
            TooltipCompat.setTooltipText(view.findViewById<ImageButton>(R.id.bookmark_button), getString(R.string.remove_translation))
            // Bookmarks from the reader are removed right away, while other sources ask for
            // confirmation first.
            view.findViewById<ImageButton>(R.id.bookmark_button).setOnClickListener { view ->
                if (getSource() == Source.OTHER) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(view.context)
                    builder.setMessage(R.string.are_you_sure_remove_bookmark)
                    builder.setPositiveButton(R.string.remove) { _, _ ->
                        store.dispatch(DictionaryRequests.RemoveTranslationBookmark(props.key, props.postingContext))
                    }
                    builder.setNegativeButton(R.string.cancel, null)
                    builder.show()
                } else {
                    store.dispatch(DictionaryRequests.RemoveTranslationBookmark(props.key, props.postingContext))
                }
            }
        } else {
            view.findViewById<ImageButton>(R.id.bookmark_button).setImageResource(R.drawable.ic_bookmark)
            view.findViewById<ImageButton>(R.id.bookmark_button).contentDescription = getString(R.string.bookmark_translation)
            TooltipCompat.setTooltipText(view.findViewById<ImageButton>(R.id.bookmark_button), getString(R.string.bookmark_translation))
            view.findViewById<ImageButton>(R.id.bookmark_button).setOnClickListener {
                // Posts to props.postingContext, which is null in the reader when there is no
                // reading context.
                store.dispatch(DictionaryRequests.AddTranslationBookmark(props.key, props.postingContext))
            }
        }

        val inputLanguage = LanguageUtils.localeFromTag(props.key.inputLanguageTag)
        // A null form tag skips the lookup and gives a null locale.
        val formLanguage = props.formLanguageTag?.let { LanguageUtils.localeFromTag(it) }
        // The input adapter gets a header string and suggestions that include the form language;
        // the output adapter below gets neither, and its suggestions are built without a form
        // language.
        val inputLanguageAdapter = LocaleListAdapter(
            inputLanguage,
            formLanguage,
            R.string.dictionary_input_language_header,
            buildLanguageList(props.formLanguageTag),
            LanguageUtils.allLocales()
        )
        view.findViewById<AutoCompleteTextView>(R.id.input_language_field).setAdapter(inputLanguageAdapter)
        // Picking a source language keeps the output language and dispatches a new key; any other
        // row that is not a Locale, such as a header, is ignored.
        view.findViewById<AutoCompleteTextView>(R.id.input_language_field).setOnItemClickListener { parent, clicked, position, itemId ->
            val locale = inputLanguageAdapter.getItem(position) as? Locale
            if (locale != null) {
                // copy changes only the input tag and keeps the text and the output language; the
                // posting context is carried over unchanged.
                eventReporter.logEvent("Change Translation Source Language", mapOf("source_language" to locale.toLanguageTag()))
                store.dispatch(ReaderActions.SetTranslationKey(props.key.copy(inputLanguageTag = locale.toLanguageTag()), props.postingContext))
            }
        }
        // This reads the language from the argument key, while the adapter above uses props.key,
        // so after a change the field text may show the original language rather than the selected
        // one.
        view.findViewById<AutoCompleteTextView>(R.id.input_language_field).setText(
            LanguageUtils.localeFromTag(getTranslationKey().inputLanguageTag)?.displayName?.capitalize() ?: ""
        )

        val outputLanguage = LanguageUtils.localeFromTag(props.key.outputLanguageTag)
        // Built with named arguments, so the parameters left out here keep the adapter's defaults.
        val outputLanguageAdapter = LocaleListAdapter(
            outputLanguage,
            preferredLocales = buildLanguageList(null),
            otherLocales = LanguageUtils.allLocales()
        )
        view.findViewById<AutoCompleteTextView>(R.id.output_language_field).setAdapter(outputLanguageAdapter)
        // Picking a target language keeps the input language and dispatches a new key; rows that
        // are not a Locale are ignored.
        view.findViewById<AutoCompleteTextView>(R.id.output_language_field).setOnItemClickListener { parent, clicked, position, itemId ->
            val locale = outputLanguageAdapter.getItem(position) as? Locale
            if (locale != null) {
                eventReporter.logEvent("Change Translation Target Language", mapOf("target_language" to locale.toLanguageTag()))
                // This mirrors the input picker: only the output tag changes in the new key.
                store.dispatch(ReaderActions.SetTranslationKey(props.key.copy(outputLanguageTag = locale.toLanguageTag()), props.postingContext))
            }
        }
        // As in the input field, the name shown comes from the argument key and is empty for a tag
        // that LanguageUtils cannot map.
        view.findViewById<AutoCompleteTextView>(R.id.output_language_field).setText(
            LanguageUtils.localeFromTag(getTranslationKey().outputLanguageTag)?.displayName?.capitalize() ?: ""
        )

        if (entry == null) {
            // The spinner only shows while a translation is pending; when both languages are equal
            // the spinner stays hidden and no result is shown.
            view.findViewById<ProgressBar>(R.id.loadingSpinner).visibility = if (props.key.inputLanguageTag != props.key.outputLanguageTag) View.VISIBLE else View.GONE
            // The result field is hidden so that an earlier translation does not stay visible
            // while there is no entry.
            view.findViewById<TextView>(R.id.result_field).visibility = View.GONE
        } else {
            view.findViewById<ProgressBar>(R.id.loadingSpinner).visibility = View.GONE
            view.findViewById<TextView>(R.id.result_field).text = entry.result
            view.findViewById<TextView>(R.id.result_field).visibility = View.VISIBLE
        }
    }

    /**
     * Suggestions start with en, es and fr, then add the form language and the device's supported
     * locale if they are missing, so no locale is listed twice. With formLanguageTag "de" and
     * device locale "fr", the list holds en, es, fr and de, sorted by display name.
     */
    private fun buildLanguageList(formLanguageTag: String?): List<Locale> {
        // mapNotNull drops any of the three tags that LanguageUtils cannot map; the list is
        // mutable so that the later additions can be appended.
        val list = listOf("en", "es", "fr").mapNotNull(LanguageUtils::localeFromTag).toMutableList()
        // A null tag, from a missing form or from the output-list call, adds nothing.
        if (formLanguageTag != null) {
            LanguageUtils.localeFromTag(formLanguageTag)
                ?.let { if (!list.contains(it)) list.add(it) }
        }
        // supportedLocale gives null for an unsupported device locale, and nothing is then added.
        LanguageUtils.supportedLocale(Locale.getDefault())
            ?.let { if (!list.contains(it)) list.add(it) }
        // The list is sorted by display name in the default locale, so the order depends on the
        // device language.
        return list.sortedWith(LocaleNameComparator())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The key comes from the arguments Bundle, not from props, so it still holds the key given to
     * newInstance after a language change has updated props.key in the store.
     */
    private fun getTranslationKey(): DictionaryKey.Translation {
        // The JSON written by putJsonValue in newInstance is parsed again on every call with a
        // fresh Gson from AppConfig; a missing key argument throws IllegalStateException.
        return arguments?.getString("key", null)
            ?.let { AppConfig.createGson().create().fromJson<DictionaryKey.Translation>(it, object : TypeToken<DictionaryKey.Translation>() {}.type) }
            ?: throw IllegalStateException()
    }

    private fun getSource(): Source {
        // A fragment built without newInstance has no "source" argument and fails here with
        // IllegalStateException instead of falling back to a default.
        return arguments?.parseSource() ?: throw IllegalStateException()
    }

    private fun getCourseId(): String? {
        return arguments?.getCourseId()
    }

    private fun Bundle.parseSource(): Source? {
        // as? gives null for a missing or non-Source value, and getSource turns that null into an
        // exception.
        return getSerializable("source") as? Source
    }

    private fun Bundle.putSource(source: Source) {
        // Enums are Serializable, so the value survives the Bundle and parseSource reads it back
        // under the same key.
        putSerializable("source", source)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Passing 0 clears the background the layout sets on the root view.
        view.setBackgroundResource(0)
    }

    companion object Factory {

        /**
         * All arguments go into one Bundle that is attached before the fragment is returned, so
         * the getters find them from the first state mapping on.
         */
        fun newInstance(key: DictionaryKey.Translation, source: Source, courseId: String?): TranslationFragment {
            val instance = TranslationFragment()

            val args = Bundle()
            args.putJsonValue("key", key)
            // putSource is a private Bundle extension declared inside the fragment, so it can only
            // be called with a TranslationFragment receiver in scope; with(instance) supplies one.
            with(instance) { args.putSource(source) }
            args.setCourseId(courseId)
            instance.arguments = args

            return instance
        }

        enum class Source {
            /**
             * READER takes the posting context from the reader state and removes bookmarks without
             * asking; OTHER falls back to the course or the user's own context and asks for
             * confirmation before removing.
             */
            READER, OTHER
        }
    }

    /**
     * compareValues sorts null names first; Locale.displayName is never null, so the order follows
     * the names.
     */
    private class LocaleNameComparator: Comparator<Locale> {
        override fun compare(locale1: Locale, locale2: Locale): Int {
            return compareValues(locale1.displayName, locale2.displayName)
        }
    }

}
