/*
 * Loads emoji definitions from the JSON asset `reactions/emojis.json` into a map keyed by a fixed
 * list of categories. While loading, hyphens in file names become underscores, and each skin takes
 * its parent's metadata. A flat list of every emoji and skin, sorted by char, is cached alongside
 * the map. `findEmojiByChar` binary-searches that list and `searchEmojis` scans it, so both find
 * nothing until `loadEmojisByCategory` has run. `charIndex` triggers the load itself and groups
 * every char by its first UTF-16 unit for `matchRequest`.
 */
package com.garvira.android.features.reactions

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.getDrawableIdByName
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import app.core.AppComponent
import java.io.InputStreamReader
import java.io.Serializable
import java.util.Locale

object EmojiLibrary: AppComponent {
    // Callers that reach the library through its shared instance.
    val shared: EmojiLibrary get() = this

    /**
     * Only these JSON keys are read, in this order. A key missing from the asset is skipped.
     */
    private val categories = listOf("smileys-people", "animals-nature", "food-drink", "activities", "travel-places", "objects", "symbols", "flags")
    private val emojisByCategory = HashMap<String, List<Emoji>>()
    private var allEmojis = emptyList<Emoji>()

    /**
     * Built lazily on first use, holding each base char followed by its skin chars. Many emoji
     * chars share a leading surrogate unit, so a group can be large.
     */
    private val charIndex: Map<Char, List<String>> by lazy {
        val list = ArrayList<String>()

        EmojiLibrary.loadEmojisByCategory().values.flatten().forEach { emoji ->
            list.addAll(listOf(emoji.char) + (emoji.skins.orEmpty().map { skin -> skin.char }))
        }

        list.groupByTo(LinkedHashMap()) { it.first() }
    }

    private fun normalizeEmoji(emoji: Emoji): Emoji {
        val normalizedFilename = emoji.filename.replace('-','_')
        // Skins take the parent's `meta`, so a name search matches skin variants as well.
        val normalizedSkins= emoji.skins?.map { it.copy(filename = it.filename.replace('-','_'), meta = emoji.meta) }

        return emoji.copy(filename = normalizedFilename, skins = normalizedSkins)
    }

    @Keep
    data class Emoji(
        val char: String,
        @SerializedName("jp_filename") val filename: String,
        val meta: Map<String, EmojiMeta>? = null,
        val skins: List<EmojiLibrary.Emoji>? = null,
        @SerializedName("selected_variant_char") val selectedVariantChar: String? = null
    ) : Serializable {
        /**
         * The selected variant if one is set, otherwise the base char.
         */
        val emoji: String get() = selectedVariantChar ?: char

        @DrawableRes
        fun getDrawableResId(context: Context) = getDrawableIdByName(context, "emoji_$filename")
    }

    @Keep
    data class EmojiMeta(
        val name: String,
        val aliases: List<String>? = null
    ) : Serializable

    @Keep
    data class ComplexEmoji(
        @SerializedName("emoji") val emoji: EmojiLibrary.Emoji? = null,
        @SerializedName("readmoji") val readmoji: ReadmojiLibrary.Readmoji? = null
    )

    enum class MatchType {
        EXACT_MATCH,
        POSSIBLE_MATCH,
        IMPOSSIBLE_MATCH
    }

    fun findEmojiByChar(char: String): Emoji? {
        // Relies on `allEmojis` being sorted by the same natural String order that the load uses.
        // A negative index, including every lookup before the load, gives null.
        return allEmojis.binarySearch { it.char.compareTo(char) }.takeIf { it >= 0 }?.let { allEmojis[it] }
    }

    fun matchRequest(request: String): MatchType {
        // An empty request has no first char, so it gets an empty group and IMPOSSIBLE_MATCH. The
        // `return` inside the inline fold exits `matchRequest` at once. For the request "a" over
        // the group ["ab", "a"], "ab" makes the result POSSIBLE and "a" then returns EXACT.
        return charIndex[request.firstOrNull()].orEmpty().fold(MatchType.IMPOSSIBLE_MATCH) { acc, str ->
            if (str == request) {
                return MatchType.EXACT_MATCH
            } else if (str.startsWith(request)) {
                MatchType.POSSIBLE_MATCH
            } else acc
        }
    }

    fun loadEmojisByCategory() : Map<String, List<Emoji>> {
        // An empty map means "not loaded yet". If the asset has none of the category keys, the
        // file is parsed again on every call.
        if (emojisByCategory.isEmpty()) {
            InputStreamReader(MainApplication.instance.assets.open("reactions/emojis.json"), "UTF-8").use { reader ->
                val rootObject = JsonParser().parse(reader).asJsonObject
                val emojiListType = object : TypeToken<List<Emoji>>() {}.type

                categories.forEach { category ->
                    rootObject[category]?.let { categoryElement ->
                        emojisByCategory[category] = Gson().fromJson<List<Emoji>>(categoryElement, emojiListType).map { normalizeEmoji(it) }
                    }
                }
            }

            // Cache a list with all emojis and their skins sorted by char (used for lookup and search)
            val tempAllEmojis = ArrayList<Emoji>()
            // Each skin is added right after its parent, so the lookup and the search cover
            // variants too.
            emojisByCategory.values.flatten().forEach { emoji ->
                tempAllEmojis.addAll(listOf(emoji) + emoji.skins.orEmpty())
            }
            allEmojis = tempAllEmojis.sortedWith(Comparator { o1, o2 -> compareValues(o1.char, o2.char) })
        }

        return emojisByCategory
    }

    fun searchEmojis(request: String): List<EmojiLibrary.Emoji> {
        // Only the request is lowercased, so names and aliases match only as stored. An empty
        // request is contained in every string and matches every emoji that has a meta entry.
        val _request = request.toLowerCase(Locale.getDefault())

        val matches = ArrayList<Emoji>()

        // Results keep `allEmojis` char order. An emoji without `meta` never matches.
        allEmojis.forEach { emoji ->
            val exactMatchMeta = (emoji.meta?.values ?: emptyList<EmojiMeta>()).find { meta ->
                meta.name.contains(_request) || (meta.aliases ?: emptyList()).any { alias -> alias.contains(_request) }
            }

            if (exactMatchMeta != null) {
                // Add to the list of matches if the name or an alias of one of the emoji's metas contains the request
                matches.add(emoji)
            }
        }

        return matches
    }
}
