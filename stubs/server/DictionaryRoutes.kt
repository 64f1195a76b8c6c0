// Backend stand-in: the endpoints of dictionary entries, translations, dictionary bookmarks, on the in-memory state.
package stubs.server

/** A word of the stand-in's small dictionary: its part of speech, definitions and synonyms. */
class DictionaryWord(val pos: String, val definitions: List<String>, val synonyms: List<String> = emptyList())

/** A saved or looked-up query, as models.DictionaryBookmark.Query reads it (kind DICTIONARY or TRANSLATION). */
data class LookupQuery(val kind: String, val language: String? = null, val word: String? = null,
                       val text: String? = null, val source: String? = null, val target: String? = null)

class DictionaryStore {
    val words = mutableMapOf(
        "en" to mutableMapOf(
            "lighthouse" to DictionaryWord("noun", listOf("A tower with a bright light that guides ships at sea."), listOf("beacon")),
            "fog" to DictionaryWord("noun", listOf("Thick cloud at or near the ground that is hard to see through."), listOf("mist", "haze")),
            "wick" to DictionaryWord("noun", listOf("The cord of a lamp or candle that carries the fuel to the flame.")),
            "reef" to DictionaryWord("noun", listOf("A ridge of rock or sand just below the surface of the sea.")),
            "harbour" to DictionaryWord("noun", listOf("A sheltered stretch of water where ships may lie."), listOf("port", "haven")),
        ),
    )

    /** Word-for-word translations of the stand-in, by "in:out" language pair. */
    val translations = mutableMapOf(
        "en:fr" to mapOf("the" to "le", "light" to "lumière", "sea" to "mer", "ship" to "navire", "fog" to "brouillard",
            "a" to "un", "in" to "dans", "harbour" to "port", "night" to "nuit", "lighthouse" to "phare"),
    )

    /** The saved queries of each user, oldest first. */
    val bookmarks = mutableMapOf<String, MutableList<LookupQuery>>()

    /** The users who looked each query up in each course (posting context "education-course ID"). */
    val courseLookups = mutableMapOf<String, LinkedHashMap<LookupQuery, MutableSet<String>>>()
}

val ServerState.dictionaryStore get() = part { DictionaryStore() }

private fun Call.dictionaryQuery() = LookupQuery("DICTIONARY", language = param("lang"),
    word = query("q")?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError.badRequest("q is required"))

/** The pair "in:out" of the path, whose colon a batch path sends encoded (Uri.appendPath). */
private fun Call.translationQuery(): LookupQuery {
    val pair = param("pair").split(":").takeIf { it.size == 2 } ?: throw ApiError.notFound("Language pair")
    return LookupQuery("TRANSLATION", text = query("q")?.takeIf { it.isNotBlank() } ?: throw ApiError.badRequest("q is required"),
        source = pair[0], target = pair[1])
}

/** Notes a lookup made in a course's posting context. */
private fun Call.noteLookup(query: LookupQuery) {
    val courseId = header("X-Garvira-Reader-Posting-Context")?.removePrefix("education-course ")
        ?.takeIf { header("X-Garvira-Reader-Posting-Context")!!.startsWith("education-course ") } ?: return
    val userId = user?.id ?: return
    state.dictionaryStore.courseLookups.getOrPut(courseId) { linkedMapOf() }.getOrPut(query) { mutableSetOf() } += userId
}

private fun Call.saved(query: LookupQuery) = user?.let { state.dictionaryStore.bookmarks[it.id]?.contains(query) } == true

private fun Call.bookmark(query: LookupQuery, add: Boolean): Reply {
    val list = state.dictionaryStore.bookmarks.getOrPut(requireUser().id) { mutableListOf() }
    if (add && query in list) throw ApiError(409, "Already bookmarked")
    if (!add && !list.remove(query)) throw ApiError.notFound("Bookmark")
    if (add) list += query
    return Reply.noContent()
}

private fun Call.lookups(entries: List<Pair<LookupQuery, Set<String>>>) = page(entries.map { (query, users) ->
    mapOf("query" to query, "users_count" to users.size, "users" to users.toList())
})

fun Routes.dictionaryRoutes() {
    // models.DictionaryEntry of a word, in any case; 404 for a word the dictionary lacks.
    get("reader/dictionary/{lang}") { call ->
        val query = call.dictionaryQuery()
        val word = call.state.dictionaryStore.words[query.language]?.get(query.word!!.lowercase())
            ?: throw ApiError.notFound("Word")
        call.noteLookup(query)
        Reply.ok(mapOf("word" to query.word!!.lowercase(), "language" to query.language, "etymologies" to listOf(
            mapOf("pos_tags" to listOf(mapOf("pos_tag" to word.pos, "definitions" to word.definitions.map { mapOf("text" to it) },
                "synonyms" to word.synonyms))),
        )))
    }
    post("reader/dictionary/{lang}/bookmark") { call -> call.bookmark(call.dictionaryQuery(), add = true) }
    delete("reader/dictionary/{lang}/bookmark") { call -> call.bookmark(call.dictionaryQuery(), add = false) }

    // models.TranslationEntry: the passage word for word (words it lacks stay as they are).
    get("reader/translations/{pair}") { call ->
        val query = call.translationQuery()
        val words = call.state.dictionaryStore.translations["${query.source}:${query.target}"]
            ?: throw ApiError.notFound("Language pair")
        call.noteLookup(query)
        val result = query.text!!.replace(Regex("\\p{L}+")) { match ->
            words[match.value.lowercase()]?.let { if (match.value[0].isUpperCase()) it.replaceFirstChar(Char::uppercase) else it } ?: match.value
        }
        Reply.ok(mapOf("result" to result, "bookmarked" to call.saved(query)))
    }
    post("reader/translations/{pair}/bookmark") { call -> call.bookmark(call.translationQuery(), add = true) }
    delete("reader/translations/{pair}/bookmark") { call -> call.bookmark(call.translationQuery(), add = false) }

    // The saved words of a user, newest first.
    get("users/{id}/dictionary-lookups") { call ->
        val id = call.param("id")
        call.lookups(call.state.dictionaryStore.bookmarks[id].orEmpty().reversed().map { it to setOf(id) })
    }
    // What the course's readers looked up, newest first.
    get("courses/{id}/dictionary-lookups") { call ->
        call.lookups(call.state.dictionaryStore.courseLookups[call.param("id")].orEmpty().entries.reversed().map { it.key to it.value })
    }
}
