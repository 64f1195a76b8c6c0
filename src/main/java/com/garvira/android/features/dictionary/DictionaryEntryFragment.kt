/*
 * Shows one dictionary entry's definitions as styled, tappable text, read from app state by a key
 * kept as JSON in the fragment arguments. render builds markup through appendEtymologies and
 * appendDefinition, then formats it with a DictionaryLinkHandler that reports tapped words to
 * listener. When collapsed, only three top-level definitions show, and a read-more button sets
 * isExpanded, whose setter calls invalidateStore().
 */
package com.garvira.android.features.dictionary

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.garvira.android.R
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryDefinition
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.DictionaryEtymology
import com.garvira.android.models.DictionaryKey
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton
import com.google.gson.reflect.TypeToken
import app.core.AppConfig
import app.markup.render as format

class DictionaryEntryFragment :
  StoreFragment<DictionaryEntry?>(contentLayoutId = R.layout.fragment_dictionary_entry) {

  class DictionaryKeyTypeToken : TypeToken<DictionaryKey.Dictionary>()
  class DictionaryLinkHandler(fragment: DictionaryEntryFragment, context: Context) :
    DictionarySpanFactory(context) {
    /**
     * Link ids are Uri-encoded words, so they are decoded here; the new key keeps this fragment's
     * language tag.
     */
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
    fun newInstance(dictionaryKey: DictionaryKey.Dictionary, isExpanded: Boolean) =
      DictionaryEntryFragment().apply {
        arguments = Bundle().apply {
          putJsonValue("key", dictionaryKey)
          putBoolean("is_expanded", isExpanded)
        }
      }
  }

  private val viewCache = mutableMapOf<Int, View?>()

  var listener: OnWordSelectedListener? = null

  /**
   * The initializer skips the setter; only later assignments call invalidateStore().
   */
  private var isExpanded: Boolean = true
    set(value) {
      field = value
      invalidateStore()
    }

  override fun mapStateToProps(state: AppState): DictionaryEntry? {
    return state.dictionary.entries[getDictionaryKey()]
  }

  override fun render(props: DictionaryEntry?, oldProps: DictionaryEntry?) {
    val view = this.view ?: return

    val markup = SpannableStringBuilder()
    val isExpandable = markup.appendEtymologies(view.context, props?.etymologies)

    // Each paragraph ends in '\n', so trimming the last one avoids a blank line at the bottom of
    // the label.
    if (markup.endsWith('\n')) {
      markup.replace(markup.length - 1, markup.length, "")
    }

    view.findViewById<TextView>(R.id.definitionsLabel).text =
      markup.format(DictionaryLinkHandler(this, view.context))

    // The button shows only when the entry is collapsed and something was cut; otherwise its click
    // listener is cleared as well.
    if (!isExpanded && isExpandable) {
      view.findViewById<MaterialButton>(R.id.readMoreButton).apply {
        setOnClickListener { this@DictionaryEntryFragment.isExpanded = true }
        isVisible = true
      }
    } else {
      view.findViewById<MaterialButton>(R.id.readMoreButton).apply {
        setOnClickListener(null)
        isVisible = false
      }
    }
  }

  /**
   * Parses the arguments on every call, including each link tap; a missing "key" throws
   * IllegalStateException.
   */
  private fun getDictionaryKey(): DictionaryKey.Dictionary {
    return arguments?.getString("key", null)
      ?.let { json ->
        val type = DictionaryKeyTypeToken().type
        AppConfig.createGson().create().fromJson<DictionaryKey.Dictionary>(json, type)
      } ?: throw IllegalStateException()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    viewCache.clear()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // If arguments exist but hold no "is_expanded" entry, getBoolean yields false, not true.
    isExpanded = arguments?.getBoolean("is_expanded") ?: true

    view.setBackgroundResource(0)

    view.findViewById<TextView>(R.id.definitionsLabel).apply {
      movementMethod = LinkMovementMethod.getInstance()
    }
  }

  // Returns true when definitions were left out because the entry is collapsed.
  private fun SpannableStringBuilder.appendEtymologies(
    context: Context,
    etymologies: List<DictionaryEtymology>?
  ): Boolean {
    etymologies ?: return false

    // Names are deduplicated across etymologies in first-seen order, so one label groups a part of
    // speech from every etymology.
    val posTagNames = etymologies
      .map { etymology -> etymology.posTags.orEmpty().map { it.name } }
      .flatten()
      .distinct()

    // index keeps counting across groups: with two nouns and two verbs, the verbs are numbered 3
    // and 4, and when collapsed the second verb is cut.
    var index = 0
    for (posTagName in posTagNames) {
      // Stops before adding a label that would have no definitions under it.
      if (!isExpanded && index >= 3) {
        return true
      }

      if (isNotBlank()) {
        appendSmallNewline(0.4f)
      }

      val label = DictionaryFragment.Companion.getPosLabel(context, posTagName)
      append("{{style:b:$label}}")
      append('\n')

      val posTags = etymologies
        .map { etymology -> etymology.posTags?.find { it.name == posTagName } }
        .filterNotNull()

      for (posTag in posTags) {
        for (definition in posTag.definitions.orEmpty()) {
          if (!isExpanded && index >= 3) {
            return true
          }

          // Sub-definitions are appended inside this call and never advance index, so they don't
          // count toward the limit of three.
          appendDefinition(definition, index, 0)

          index++
        }
      }
    }

    return false
  }

  private fun SpannableStringBuilder.appendDefinition(
    definition: DictionaryDefinition,
    index: Int,
    depth: Int,
  ): SpannableStringBuilder {
    val indexLabel = if (depth == 0) {
      "${index + 1}"
    } else {
      // Nested definitions are labelled a, b, ..., z, aa, ab, ...
      var value: Int? = index
      // Works like base 26 without a zero digit, least significant letter first: 27 gives 'b',
      // then next=0 gives 'a', which reverses to "ab".
      val letters = generateSequence {
        val current = value ?: return@generateSequence null

        val c = 'a' + (current % 26)
        val next = (current / 26) - 1

        value = if (next < 0) null else next

        c
      }

      letters.toList().reversed().joinToString("")
    }

    val indexSpan = "{{color:text_color_medium2:$indexLabel.}} "
    val mainSpan = definition.text
      ?.takeIf { it.isNotBlank() } ?: ""

    // Words are Uri-encoded in the link id so that the id holds no ':' or braces.
    val linksSpan = definition.links
      .takeIf { !it.isNullOrEmpty() }
      ?.joinToString(", ") { word -> "{{link:${Uri.encode(word)}:$word}}" }
      ?.let { spans -> requireContext().getString(R.string.dictionary_definition_links, spans) }
      ?: ""

    // Links get their own unlabelled paragraph under the text, or take the text's place after the
    // label. With neither, nothing is added, yet the number is used up and sub-definitions still
    // follow.
    if (mainSpan.isNotBlank()) {
      appendSmallNewline(0.2f)
      appendIndentedParagraph(
        builder = SpannableStringBuilder().append(indexSpan).append(mainSpan),
        depth = depth,
        indexSpan = true
      )
      append('\n')

      if (linksSpan.isNotBlank()) {
        appendIndentedParagraph(
          builder = linksSpan,
          depth = depth,
          indexSpan = false,
        )

        append('\n')
      }
    } else if (linksSpan.isNotBlank()) {
      appendSmallNewline(0.2f)
      appendIndentedParagraph(
        builder = SpannableStringBuilder().append(indexSpan).append(linksSpan),
        depth = depth,
        indexSpan = true
      )
      append('\n')
    }

    for ((subindex, subdefinition) in definition.subDefinitions.orEmpty().withIndex()) {
      appendDefinition(subdefinition, subindex, depth + 1)
    }

    return this
  }

  /**
   * With indexSpan, the first line starts at depth*width and wrapped lines at (depth+1)*width:
   * with 16px at depth 1, the label sits at 16px and its wrapped text at 32px. Otherwise every
   * line sits at (depth+1)*width, aligned with labelled text.
   */
  private fun SpannableStringBuilder.appendIndentedParagraph(
    builder: CharSequence,
    depth: Int,
    indexSpan: Boolean = true
  ): SpannableStringBuilder {
    val indentWidth =
      requireContext().resources.getDimensionPixelSize(R.dimen.dictionary_definition_indent_width)

    append(builder)
    // The span covers only the text just appended; the caller's trailing '\n' falls outside it.
    setSpan(
      if (indexSpan) {
        LeadingMarginSpan.Standard(depth * indentWidth, (depth + 1) * indentWidth)
      } else {
        LeadingMarginSpan.Standard((depth + 1) * indentWidth)
      },
      length - builder.length,
      length,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    return this
  }

  /**
   * Scales just this '\n' to relativeSize of the text, giving a gap smaller than a blank line.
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
