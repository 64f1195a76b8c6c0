// Backend stand-in: the endpoints of segmentation, assets, pings, reading contexts, sentence search (reader jobs), on the in-memory state.
package stubs.server

/** A reading ping: where a user was in a form, when, in which session and reading context. */
class StoredPing(
    val userId: String,
    val formId: String,
    val segmentationId: String,
    val sentenceId: Int?,
    val assetId: String?,
    val position: Long?,
    val created: Double,
    val session: String,
    val readingContext: String?,
)

/** What the reader endpoints store: the pings, newest last. */
class ReaderStore {
    val pings = mutableListOf<StoredPing>()
}

val ServerState.readerStore get() = part { ReaderStore() }

/**
 * A seed book cut into what the reader pages: one XHTML asset per chapter, its sentences numbered
 * from 1 through the whole book in `<span class="s" id="sN">`.
 */
class BookText(val book: SeedBook) {
    class Asset(val id: String, val title: String, val paragraphs: List<List<Pair<Int, String>>>) {
        val sentences get() = paragraphs.flatten()
    }

    val segmentationId = "seg-${book.formId}"
    val assets: List<Asset>

    init {
        var next = 1
        assets = book.chapters.mapIndexed { index, chapter ->
            Asset("chapter${index + 1}.xhtml", chapter.title, chapter.paragraphs.map { paragraph ->
                sentencesOf(paragraph).map { next++ to it }
            })
        }
    }

    val sentenceCount get() = assets.sumOf { it.sentences.size }

    /** The sample is the first chapter, for a book that can be sampled. */
    val sample: List<String> get() = if (book.sample) listOf(assets.first().id) else emptyList()

    fun xhtml(asset: Asset): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
        append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>${escape(asset.title)}</title></head><body>\n")
        append("<h1 id=\"title\">${escape(asset.title)}</h1>\n")
        asset.paragraphs.forEach { paragraph ->
            append("<p>")
            append(paragraph.joinToString(" ") { (id, text) -> "<span class=\"s\" id=\"s$id\">${escape(text)}</span>" })
            append("</p>\n")
        }
        append("</body></html>\n")
    }

    companion object {
        private val sentenceEnd = Regex("(?<=[.!?][\"'\u201d]?)\\s+(?=[\"'\u201c]?[A-Z])")

        fun sentencesOf(paragraph: String): List<String> = paragraph.split(sentenceEnd).filter { it.isNotBlank() }

        fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}

private fun Call.bookText(formId: String = param("form")): BookText =
    BookText(state.books[formId] ?: throw ApiError.notFound("Form"))

private fun Call.checkSegmentation(text: BookText) {
    if (param("segmentation") != text.segmentationId) throw ApiError.notFound("Segmentation")
}

fun Routes.readerRoutes() {
    // models.Segmentation: the spine of chapter assets, their sentence spans, the chapters, the
    // sample a reader without access may read, and the user's last ping in the form.
    get("forms/{id}/segmentation") { call ->
        val text = call.bookText(call.param("id"))
        val userId = call.user?.id
        val lastPing = call.state.readerStore.pings.lastOrNull { it.userId == userId && it.formId == text.book.formId }
        val sample = text.sample
        Reply.ok(mapOf(
            "id" to text.segmentationId,
            "spine" to text.assets.map { it.id },
            "sample" to sample.takeIf { it.isNotEmpty() }?.let { concerned ->
                val sentences = text.assets.filter { it.id in concerned }.flatMap { it.sentences }
                mapOf("from" to sentences.first().first, "to" to sentences.last().first, "concerned" to concerned)
            },
            "sentencesCount" to text.sentenceCount,
            "resources" to text.assets.associate { asset ->
                asset.id to mapOf(
                    "mime" to "application/xhtml+xml",
                    "title" to asset.title,
                    "spans" to mapOf("first" to asset.sentences.first().first, "last" to asset.sentences.last().first),
                    "layout" to mapOf("mode" to "reflowable"),
                )
            },
            "chapters" to text.assets.map { mapOf("id" to it.id, "title" to it.title, "anchor" to null, "level" to 1) },
            "book" to text.book.bookId,
            "last_ping" to lastPing?.let { mapOf("sentence" to it.sentenceId, "asset" to it.assetId, "position" to it.position) },
        ))
    }

    // The chapter's XHTML, for a user who owns the form or for the sample. The client keeps the
    // X-Garvira-Password token with the data for PasswordDecryptor; the stand-in can't seal the
    // data with the app's hidden keys, so the XHTML is sent as it is.
    get("forms/{form}/segmentations/{segmentation}/assets/{asset}") { call ->
        val text = call.bookText()
        call.checkSegmentation(text)
        val asset = text.assets.firstOrNull { it.id == call.param("asset") } ?: throw ApiError.notFound("Asset")
        if (!call.state.hasAccess(call.user?.id, text.book.formId) && asset.id !in text.sample) {
            throw ApiError(403, "No access to this asset")
        }
        Reply(200, bytes = text.xhtml(asset).toByteArray(), contentType = "application/xhtml+xml",
            headers = mapOf("X-Garvira-Password" to text.segmentationId))
    }

    // The quotes of a range of sentences of the segmentation (highlighted, annotated or
    // bookmarked sentences, which the annotation endpoints store).
    get("forms/{form}/segmentations/{segmentation}/quotes") { call ->
        val text = call.bookText()
        call.checkSegmentation(text)
        val from = call.query("sentence_gte")?.toIntOrNull() ?: Int.MIN_VALUE
        val to = call.query("sentence_lte")?.toIntOrNull() ?: Int.MAX_VALUE
        Reply.ok(call.state.quoteBook.quotes.values
            .filter { it.segmentationId == text.segmentationId && it.sentenceId in from..to }
            .map { quoteJson(call, it) })
    }

    // The contexts a form is read in: everybody, friends or only me.
    get("forms/{id}/reading-contexts") { call ->
        call.bookText(call.param("id"))
        Reply.ok(listOf("everybody", "friends", "me").map { mapOf("kind" to it) })
    }

    // Sentences of the form (of every book without one) holding every word of the query (the last
    // one as a prefix unless prefix=false), with the matches in <em>.
    get("sentences/search") { call ->
        val texts = call.query("form")?.let { listOf(call.bookText(it)) } ?: call.state.books.values.map(::BookText)
        val words = call.query("q").orEmpty().lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return@get call.page(emptyList())
        val prefix = call.query("prefix") != "false"
        fun matches(token: String, word: String, last: Boolean) = token == word || (last && prefix && token.startsWith(word))
        val results = texts.flatMap { text -> text.assets.map { it to text } }.flatMap { (asset, text) ->
            asset.sentences.mapNotNull { (id, sentence) ->
                val tokens = sentence.lowercase().split(Regex("\\W+"))
                val found = words.withIndex().all { (i, word) -> tokens.any { matches(it, word, i == words.lastIndex) } }
                if (!found) return@mapNotNull null
                val marked = sentence.replace(Regex("\\w+")) { match ->
                    val token = match.value.lowercase()
                    if (words.withIndex().any { (i, word) -> matches(token, word, i == words.lastIndex) }) "<em>${match.value}</em>" else match.value
                }
                mapOf(
                    "id" to "${text.segmentationId}:$id",
                    "result" to mapOf(
                        "segmentation" to text.segmentationId,
                        "sentence" to id,
                        "asset" to asset.id,
                        "text" to marked,
                        "form" to mapOf(
                            "id" to text.book.formId,
                            "image" to imageUrl(call, text.book.formId),
                            "title" to text.book.title,
                            "authors" to text.book.authorIds.mapNotNull(call.state.authors::get)
                                .map { mapOf("name" to it.name, "slug" to it.slug) },
                        ),
                    ),
                )
            }
        }
        call.page(results)
    }

    // ReaderPing.PostBody {created, session}: where the user is reading, kept as their last ping.
    post("forms/{form}/segmentations/{segmentation}/sentences/{sentence}/pings") { call ->
        val user = call.requireUser()
        val text = call.bookText()
        call.checkSegmentation(text)
        val sentenceId = call.param("sentence").toIntOrNull()?.takeIf { it in 1..text.sentenceCount }
            ?: throw ApiError.notFound("Sentence")
        call.state.readerStore.pings += call.ping(user, text, sentenceId, null, null)
        Reply.noContent()
    }

    // An audio position ping: the asset and the second reached in it.
    post("forms/{form}/segmentations/{segmentation}/assets/{asset}/positions/{position}/pings") { call ->
        val user = call.requireUser()
        val text = call.bookText()
        call.checkSegmentation(text)
        val position = call.param("position").toLongOrNull()?.takeIf { it >= 0 } ?: throw ApiError.badRequest("Bad position")
        call.state.readerStore.pings += call.ping(user, text, null, call.param("asset"), position)
        Reply.noContent()
    }
}

private fun Call.ping(user: StoredUser, text: BookText, sentenceId: Int?, assetId: String?, position: Long?): StoredPing {
    val body = json()
    return StoredPing(
        userId = user.id,
        formId = text.book.formId,
        segmentationId = text.segmentationId,
        sentenceId = sentenceId,
        assetId = assetId,
        position = position,
        created = body.get("created")?.takeIf { it.isJsonPrimitive }?.asDouble ?: throw ApiError.badRequest("created is required"),
        session = body.string("session") ?: throw ApiError.badRequest("session is required"),
        readingContext = header("X-Garvira-Reader-Reading-Context"),
    )
}
