/*
 * Lists the synonyms of one dictionary entry as tappable bulleted words, grouped by part of
 * speech. The entry comes from app state by a key stored as JSON in the fragment arguments. render
 * builds markup and formats it with a SynonymLinkHandler, which decodes a tapped word and reports
 * it to listener with this fragment's language tag.
 */
package com.garvira.android.features.dictionary

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import com.garvira.android.R
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.DictionaryKey
import com.garvira.android.ui.base.StoreFragment
import com.google.gson.reflect.TypeToken
import app.core.AppConfig
import app.markup.render as format

class SynonymsFragment : StoreFragment<DictionaryEntry?>(contentLayoutId = R.layout.fragment_synonyms) {

  /**
   * Subclassed so Gson receives the full generic type when parsing the key.
   */
  class SynonymKeyTypeToken : TypeToken<DictionaryKey.Dictionary>()
  class SynonymLinkHandler(fragment: SynonymsFragment, context: Context) :
    DictionarySpanFactory(context) {
    private val linkHandler: (String) -> Unit = { linkId ->
      val decodedWord = Uri.decode(linkId)
      fragment.listener?.onWordSelected(
        DictionaryKey.Dictionary(
          decodedWord,
          fragment.getDictionaryKey().languageTag
        )
      )
    }

    override fun createLinkHandler(): ((String) -> Unit)? = linkHandler
  }

  companion object {
    /**
     * getDictionaryKey parses the "key" argument back, so the fragment must be built here.
     */
    fun newInstance(dictionaryKey: DictionaryKey.Dictionary) = SynonymsFragment().apply {
      arguments = Bundle().apply {
        putJsonValue("key", dictionaryKey)
      }
    }
  }

  private val viewCache = mutableMapOf<Int, View?>()

  var listener: OnWordSelectedListener? = null

  override fun mapStateToProps(state: AppState): DictionaryEntry? {
    return state.dictionary.entries[getDictionaryKey()]
  }

  override fun render(props: DictionaryEntry?, oldProps: DictionaryEntry?) {
    val view = this.view ?: return

    val markup = SpannableStringBuilder()
    val etymologies = props?.etymologies.orEmpty()

    // Groups are not merged by name, unlike in DictionaryEntryFragment: a part of speech found in
    // two etymologies gets two labelled groups. Groups without synonyms are dropped, so no empty
    // label appears.
    val posTags =
      etymologies.map { etymology -> etymology.posTags.orEmpty() }.flatten()
        .filter { !it.synonyms.isNullOrEmpty() }

    for (posTag in posTags) {
      // The gap goes only between groups, not before the first label.
      if (markup.isNotBlank()) {
        markup.appendSmallNewline(0.2f)
      }

      val label = DictionaryFragment.Companion.getPosLabel(view.context, posTag.name)
      markup.append("{{style:b:$label}}")
      markup.append('\n')
      markup.appendSmallNewline(0.2f)

      for (synonym in posTag.synonyms.orEmpty()) {
        // Encoding keeps ':' and braces out of the link id; the handler decodes it.
        val encodedWorld = Uri.encode(synonym)
        markup.append("\u2022 ").append("{{link:$encodedWorld:$synonym}}").append('\n')
      }
    }

    // Removes the final bullet's '\n' so the label ends without a blank line.
    if (markup.endsWith('\n')) {
      markup.replace(markup.length - 1, markup.length, "")
    }

    view.findViewById<TextView>(R.id.synonymsLabel).text =
      markup.format(SynonymLinkHandler(this, view.context))
  }

  /**
   * Throws IllegalStateException when the "key" argument is missing; the key is parsed again on
   * each call.
   */
  private fun getDictionaryKey(): DictionaryKey.Dictionary {
    return arguments?.getString("key", null)
      ?.let { json ->
        val type = SynonymKeyTypeToken().type
        AppConfig.createGson().create().fromJson<DictionaryKey.Dictionary>(json, type)
      } ?: throw IllegalStateException()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    viewCache.clear()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    view.setBackgroundResource(0)

    view.findViewById<TextView>(R.id.synonymsLabel).apply {
      // Required for the link spans to respond to taps.
      movementMethod = LinkMovementMethod.getInstance()
    }
  }

  /**
   * Shrinks only this '\n' to relativeSize of the text height, for a gap narrower than a full
   * line.
   */
  private fun SpannableStringBuilder.appendSmallNewline(relativeSize: Float): SpannableStringBuilder {
    append("\n")
    setSpan(
      RelativeSizeSpan(relativeSize), length - 1, length,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return this
  }
}
