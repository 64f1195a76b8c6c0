// Backend stand-in: the endpoints of quotes, highlights, annotations, replies, reactions, bookmarks, watch stream, on the in-memory state.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Who may see a highlight, note or reaction: its privacy value (PrivacyValue names) and the
 * reading group, course or school it was posted in.
 */
class Audience(val value: String, val groups: Set<String>, val courseId: String?, val schoolId: String?)

class StoredHighlight(val quoteId: String, val userId: String, val color: String, val at: Double, val audience: Audience)

/** A note or a reply; [content] is models.UserContent as the client reads it. */
class StoredNote(
    val id: String,
    val userId: String,
    val quoteId: String,
    val annotationId: String?,
    var content: Map<String, Any?>,
    var audience: Audience,
    val created: Double,
)

class StoredReaction(val model: String, val modelId: String, val userId: String, val character: String, val audience: Audience, val at: Double)

class StoredBookmark(val userId: String, val quoteId: String, val created: Double)

/** A client watching a form's reader events, and the events waiting for it. */
class Watcher(val formId: String, val userId: String?, val events: LinkedBlockingQueue<String> = LinkedBlockingQueue())

class AnnotationStore {
    val highlights = mutableListOf<StoredHighlight>()
    val annotations = linkedMapOf<String, StoredNote>()
    val replies = linkedMapOf<String, StoredNote>()
    val reactions = mutableListOf<StoredReaction>()
    val bookmarks = mutableListOf<StoredBookmark>()
    /** Uploaded audio by its uuid. */
    val uploads = mutableMapOf<String, ByteArray>()
    /** Quote id -> share type -> count. */
    val shares = mutableMapOf<String, MutableMap<String, Int>>()
    /** The colours of the share backgrounds, served as images. */
    val backgrounds = listOf(0x2E4057, 0x8C2F39, 0x4F772D, 0xB08836)
    val watchers = mutableListOf<Watcher>()
    var nextId = 1
}

val ServerState.annotationStore get() = part { AnnotationStore() }

private fun now() = System.currentTimeMillis() / 1000.0

private const val READING_CONTEXT = "X-Garvira-Reader-Reading-Context"
private const val POSTING_CONTEXT = "X-Garvira-Reader-Posting-Context"

/** The audience of what the call posts: the posting-context header and the body's acl. */
internal fun Call.audience(acl: JsonObject?): Audience {
    val (kind, id) = header(POSTING_CONTEXT).orEmpty().split(" ", limit = 2).let { it[0] to it.getOrNull(1) }
    val value = acl?.get("value")?.takeIf { it.isJsonPrimitive }?.asString ?: when (kind) {
        "education-solo" -> "ME"
        "reading-group" -> "GROUP"
        "education-course" -> "COURSE"
        "education-school" -> "SCHOOL"
        else -> "EVERYBODY"
    }
    val groups = acl?.get("reading_groups")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
    return Audience(
        value,
        (groups + listOfNotNull(id.takeIf { kind == "reading-group" })).toSet(),
        id.takeIf { kind == "education-course" },
        id.takeIf { kind == "education-school" },
    )
}

/** Whether the caller sees what [owner] posted to [audience] in the reading context of the call. */
internal fun Call.sees(owner: String, audience: Audience): Boolean {
    val viewer = user
    if (viewer?.id == owner) return true
    if (audience.value == "ME") return false
    val (kind, id) = header(READING_CONTEXT).orEmpty().split(" ", limit = 2).let { it[0] to it.getOrNull(1) }
    return when (kind) {
        "me" -> false
        "reading-group" -> id in audience.groups
        "education-course" -> id == audience.courseId
        "education-school" -> id == audience.schoolId
        "friends" -> viewer != null && owner in state.friendsOf(viewer.id) && audience.value in listOf("FRIENDS", "EVERYBODY")
        else -> audience.value in listOf("FRIENDS", "EVERYBODY") && state.canSee(owner, viewer, audience.value)
    }
}

private fun Call.quote(id: String = param("id")): StoredQuote =
    state.quoteBook.quotes[id] ?: throw ApiError.notFound("Quote")

/** The quote of a sentence of a form's segmentation, made the first time someone asks for it. */
private fun Call.sentenceQuote(): StoredQuote {
    val book = state.books[param("form")] ?: throw ApiError.notFound("Form")
    val text = BookText(book)
    if (param("segmentation") != text.segmentationId) throw ApiError.notFound("Segmentation")
    val sentenceId = param("sentenceId").toIntOrNull() ?: throw ApiError.notFound("Sentence")
    val sentence = text.assets.flatMap { it.sentences }.firstOrNull { it.first == sentenceId }
        ?: throw ApiError.notFound("Sentence")
    return storedQuote(book.formId, text.segmentationId, sentence)
}

private fun Call.storedQuote(formId: String, segmentationId: String, sentence: Pair<Int, String>): StoredQuote {
    val quotes = state.quoteBook.quotes
    return quotes.values.firstOrNull { it.formId == formId && it.sentenceId == sentence.first }
        ?: StoredQuote("quote-$formId-${sentence.first}", formId, segmentationId, sentence.first, sentence.second)
            .also { quotes[it.id] = it }
}

/** The quote of an audiobook's position: the sentence said at that second of the chapter (AudioBook's three words a second). */
private fun Call.positionQuote(): StoredQuote {
    val audioBook = Seed.books.firstOrNull { it.formId == param("form") && it.formType == "audio" }?.let(::AudioBook) ?: throw ApiError.notFound("Form")
    if (param("segmentation") != audioBook.text.segmentationId) throw ApiError.notFound("Segmentation")
    val sentences = audioBook.text.assets.getOrNull(audioBook.assetIds.indexOf(param("asset")))?.sentences ?: throw ApiError.notFound("Asset")
    val position = param("position").toLongOrNull() ?: throw ApiError.notFound("Position")
    var words = 0
    val sentence = sentences.firstOrNull { words += it.second.split(' ').size; words / 3.0 > position } ?: sentences.last()
    return storedQuote(audioBook.book.formId, audioBook.text.segmentationId, sentence)
}

private fun Call.visibleHighlights(quoteId: String) =
    state.annotationStore.highlights.filter { it.quoteId == quoteId && sees(it.userId, it.audience) }

private fun Call.visibleAnnotations(quoteId: String) =
    state.annotationStore.annotations.values.filter { it.quoteId == quoteId && sees(it.userId, it.audience) }

private fun Call.visibleReactions(model: String, modelId: String) =
    state.annotationStore.reactions.filter { it.model == model && it.modelId == modelId && sees(it.userId, it.audience) }

/** models.Quote as the caller sees it: `_me` holds their own highlight, reactions, notes and bookmark. */
fun quoteJson(call: Call, quote: StoredQuote): Map<String, Any?> {
    val store = call.state.annotationStore
    val me = call.user?.id
    val book = call.state.books[quote.formId]
    return quoteJson(quote) + mapOf(
        "slug" to quote.id,
        "shares" to store.shares[quote.id],
        "authors" to book?.authorIds?.mapNotNull(call.state.authors::get)?.map { authorJson(call, it) },
        "_me" to me?.let { id ->
            val highlight = store.highlights.firstOrNull { it.quoteId == quote.id && it.userId == id }
            mapOf(
                "quote" to quote.id,
                "color" to highlight?.color,
                "reactions" to store.reactions.filter { it.model == "quotes" && it.modelId == quote.id && it.userId == id }.map { it.character },
                "annotations" to store.annotations.values.filter { it.quoteId == quote.id && it.userId == id }.map { it.id },
                "course" to highlight?.audience?.courseId,
                "school" to highlight?.audience?.schoolId,
                "bookmarked" to store.bookmarks.any { it.quoteId == quote.id && it.userId == id },
            )
        },
    )
}

/** models.Acl of a note: its owner, audience and what the caller may do with it. */
private fun Call.aclJson(note: StoredNote): Map<String, Any?> {
    val mine = user?.id == note.userId
    val audience = note.audience
    return mapOf(
        "type" to when {
            audience.courseId != null -> "education-course"
            audience.schoolId != null -> "education-school"
            else -> "user"
        },
        "value" to audience.value,
        "user" to note.userId,
        "course" to audience.courseId,
        "school" to audience.schoolId,
        "reading_groups" to audience.groups.toList().takeIf { it.isNotEmpty() },
        "can" to mapOf("edit" to mine, "delete" to mine),
    )
}

/** models.Annotation, or models.AnnotationReply (whose "user" is the author's id). */
private fun Call.noteJson(note: StoredNote): Map<String, Any?> = mapOf(
    "id" to note.id,
    "user" to if (note.annotationId != null) note.userId else state.users[note.userId]?.let { fullUserJson(this, it) },
    "quote" to note.quoteId,
    "annotation" to note.annotationId,
    "content" to note.content,
    "acl" to aclJson(note),
    "reading_group" to note.audience.groups.firstOrNull(),
    "created" to note.created,
)

/**
 * models.UserContent of what the client posts (RawUserContent): a text becomes one fragment, an
 * audio upload a URL to its bytes. An empty text is refused.
 */
fun Call.content(body: JsonObject): Map<String, Any?> {
    val raw = body.get("content")?.takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiError.badRequest("content is required")
    val value = raw.string("value").orEmpty()
    return when (raw.string("kind")) {
        "text" -> {
            if (value.isBlank()) throw ApiError(406, "The text is empty", field = "content")
            mapOf("kind" to "text", "value" to listOf(mapOf("text" to value)))
        }
        "audio" -> {
            val audio = state.annotationStore.uploads[value] ?: throw ApiError.notFound("Upload")
            mapOf("kind" to "audio", "url" to "${baseUrl}uploads/$value", "is_processing" to false,
                "transcript" to null, "duration" to audio.size / 2000L)
        }
        else -> throw ApiError.badRequest("Unknown content kind")
    }
}

private fun Call.annotation(): StoredNote {
    val note = state.annotationStore.annotations[param("id")] ?: throw ApiError.notFound("Annotation")
    if (!sees(note.userId, note.audience)) throw ApiError.notFound("Annotation")
    return note
}

private fun Call.reply(): StoredNote {
    val note = state.annotationStore.replies[param("replyId")]
        ?.takeIf { it.annotationId == param("annotationId") } ?: throw ApiError.notFound("Reply")
    return note
}

private fun Call.requireOwner(note: StoredNote) {
    if (requireUser().id != note.userId) throw ApiError(403, "Only its author may change it")
}

/** Tells the clients watching the quote's form, other than [actorId], that the quote changed. */
private fun ServerState.notifyWatchers(quoteId: String, actorId: String) {
    val formId = quoteBook.quotes[quoteId]?.formId ?: return
    val event = Gson().toJson(mapOf("quote" to quoteId))
    annotationStore.watchers.filter { it.formId == formId && it.userId != actorId }.forEach { it.events.put(event) }
}

/** models.ReadingActivity: one quote's highlights, notes and reactions by user, as the filters keep them. */
private class Activity(val quote: StoredQuote) {
    class ByUser(var color: String? = null, val annotations: MutableList<String> = mutableListOf(), val reactions: MutableList<String> = mutableListOf())

    val users = linkedMapOf<String, ByUser>()
    var lastChange = 0.0
    var course: String? = null
    val groups = linkedSetOf<String>()

    fun of(userId: String, at: Double, audience: Audience): ByUser {
        lastChange = maxOf(lastChange, at)
        course = course ?: audience.courseId
        groups += audience.groups
        return users.getOrPut(userId) { ByUser() }
    }

    val score get() = users.values.sumOf { (if (it.color != null) 1 else 0) + it.annotations.size + it.reactions.size }

    fun json() = mapOf(
        "score" to score,
        "course" to course,
        "quote" to quote.id,
        "reading_groups" to groups.toList(),
        "last_change" to lastChange,
        "highlights" to users.map { (userId, byUser) ->
            mapOf("color" to byUser.color, "user" to userId, "annotations" to byUser.annotations, "reactions" to byUser.reactions)
        },
    )
}

private fun Call.readingActivities(): List<Map<String, Any?>> {
    val store = state.annotationStore
    val users = queryList("user").toSet()
    val colors = queryList("color").toSet()
    val types = queryList("type").toSet()
    val kinds = queryList("annotation_kind").toSet()
    val courses = queryList("course").toSet()
    val groups = queryList("reading_group").toSet()
    val formId = query("form")
    fun kept(userId: String, quoteId: String, audience: Audience, type: String): Boolean {
        val quote = state.quoteBook.quotes[quoteId] ?: return false
        return (users.isEmpty() || userId in users) && (formId == null || quote.formId == formId) &&
            (types.isEmpty() || type in types) && (courses.isEmpty() || audience.courseId in courses) &&
            (groups.isEmpty() || audience.groups.any { it in groups }) && sees(userId, audience)
    }
    val activities = linkedMapOf<String, Activity>()
    fun activity(quoteId: String) = activities.getOrPut(quoteId) { Activity(state.quoteBook.quotes.getValue(quoteId)) }
    store.highlights.filter { kept(it.userId, it.quoteId, it.audience, "highlights") && (colors.isEmpty() || it.color in colors) }
        .forEach { activity(it.quoteId).of(it.userId, it.at, it.audience).color = it.color }
    store.annotations.values.filter { kept(it.userId, it.quoteId, it.audience, "annotations") && (kinds.isEmpty() || it.content["kind"] in kinds) }
        .forEach { activity(it.quoteId).of(it.userId, it.created, it.audience).annotations += it.id }
    store.reactions.filter { it.model == "quotes" && kept(it.userId, it.modelId, it.audience, "reactions") }
        .forEach { activity(it.modelId).of(it.userId, it.at, it.audience).reactions += it.character }
    val sorted = when (query("sort")) {
        "-score" -> activities.values.sortedByDescending { it.score }
        "-last_change" -> activities.values.sortedByDescending { it.lastChange }
        else -> activities.values.sortedWith(compareBy({ it.quote.formId }, { it.quote.sentenceId }))
    }
    return sorted.map { it.json() }
}

fun Routes.annotationRoutes() {
    // Quote lookups: by id, or the quote of a sentence (made on first use).
    get("quotes/{id}") { call -> Reply.ok(quoteJson(call, call.quote())) }
    get("forms/{form}/segmentations/{segmentation}/sentences/{sentenceId}/quote") { call ->
        Reply.ok(quoteJson(call, call.sentenceQuote()))
    }
    get("forms/{form}/segmentations/{segmentation}/assets/{asset}/positions/{position}/quote") { call ->
        Reply.ok(quoteJson(call, call.positionQuote()))
    }

    // models.UserHighlight of the quote visible in the reading context, with their count.
    get("quotes/{id}/highlights") { call ->
        val quote = call.quote()
        call.page(call.visibleHighlights(quote.id).map { mapOf("user" to it.userId, "color" to it.color) })
    }
    // ColorBody {color, at, acl}: sets the caller's colour on the quote, or removes it (null colour).
    put("quotes/{id}/highlights") { call ->
        val user = call.requireUser()
        val quote = call.quote()
        val body = call.json()
        val store = call.state.annotationStore
        store.highlights.removeAll { it.quoteId == quote.id && it.userId == user.id }
        body.string("color")?.let { color ->
            store.highlights += StoredHighlight(quote.id, user.id, color, body.get("at")?.asDouble ?: now(),
                call.audience(body.get("acl")?.takeIf { it.isJsonObject }?.asJsonObject))
        }
        call.state.notifyWatchers(quote.id, user.id)
        Reply.ok(mapOf("status" to 200))
    }

    // Notes of a quote, newest first, as models.AnnotationRef, with their count.
    get("quotes/{id}/annotations") { call ->
        val quote = call.quote()
        call.page(call.visibleAnnotations(quote.id).sortedByDescending { it.created }.map { mapOf("annotation" to it.id) })
    }
    // ContentBody {content, created, acl, reading_group}: a text or voice note; models.PostedAnnotation.
    post("quotes/{id}/annotations") { call ->
        val user = call.requireUser()
        val quote = call.quote()
        val body = call.json()
        val store = call.state.annotationStore
        val audience = call.audience(body.get("acl")?.takeIf { it.isJsonObject }?.asJsonObject).let { audience ->
            body.string("reading_group")?.let { Audience(audience.value, audience.groups + it, audience.courseId, audience.schoolId) } ?: audience
        }
        val note = StoredNote("annotation-${store.nextId++}", user.id, quote.id, null, call.content(body), audience,
            body.get("created")?.takeIf { it.isJsonPrimitive }?.asDouble ?: now())
        store.annotations[note.id] = note
        call.state.notifyWatchers(quote.id, user.id)
        Reply.ok(mapOf("id" to note.id, "content" to note.content))
    }

    get("annotations/{id}") { call -> Reply.ok(call.noteJson(call.annotation())) }
    // PrivacyBody {acl, reading_group} or TextBody {content}: by the author only.
    put("annotations/{id}") { call ->
        val note = call.annotation()
        call.requireOwner(note)
        val body = call.json()
        when {
            body.has("content") -> note.content = call.content(body)
            body.has("acl") -> {
                val value = body.getAsJsonObject("acl").string("value") ?: throw ApiError.badRequest("acl.value is required")
                val groups = body.string("reading_group")?.let { setOf(it) } ?: note.audience.groups
                note.audience = Audience(value, groups, note.audience.courseId, note.audience.schoolId)
            }
            else -> throw ApiError.badRequest("Nothing to update")
        }
        call.state.notifyWatchers(note.quoteId, note.userId)
        Reply.ok(mapOf("status" to 200))
    }
    delete("annotations/{id}") { call ->
        val note = call.annotation()
        call.requireOwner(note)
        val store = call.state.annotationStore
        store.annotations.remove(note.id)
        store.replies.values.removeAll { it.annotationId == note.id }
        call.state.notifyWatchers(note.quoteId, note.userId)
        Reply.ok(mapOf("status" to 200))
    }

    // Replies to a note: whoever sees the note sees them and may reply.
    get("annotations/{id}/replies") { call ->
        val note = call.annotation()
        Reply.ok(call.state.annotationStore.replies.values.filter { it.annotationId == note.id }.map { call.noteJson(it) })
    }
    post("annotations/{id}/replies") { call ->
        val user = call.requireUser()
        val note = call.annotation()
        val body = call.json()
        val store = call.state.annotationStore
        val reply = StoredNote("reply-${store.nextId++}", user.id, note.quoteId, note.id, call.content(body), note.audience,
            body.get("created")?.takeIf { it.isJsonPrimitive }?.asDouble ?: now())
        store.replies[reply.id] = reply
        call.state.notifyWatchers(note.quoteId, user.id)
        Reply.ok(mapOf("status" to 200))
    }
    get("annotations/{annotationId}/replies/{replyId}") { call -> Reply.ok(call.noteJson(call.reply())) }
    put("annotations/{annotationId}/replies/{replyId}") { call ->
        val reply = call.reply()
        call.requireOwner(reply)
        reply.content = call.content(call.json())
        Reply.ok(mapOf("status" to 200))
    }
    delete("annotations/{annotationId}/replies/{replyId}") { call ->
        val reply = call.reply()
        call.requireOwner(reply)
        call.state.annotationStore.replies.remove(reply.id)
        Reply.ok(mapOf("status" to 200))
    }

    // Voice notes: the recording's bytes, then served back at the URL of the note's content.
    post("upload") { call ->
        call.requireUser()
        if (call.bodyBytes.isEmpty()) throw ApiError.badRequest("The upload is empty")
        val uuid = UUID.randomUUID().toString()
        call.state.annotationStore.uploads[uuid] = call.bodyBytes
        Reply.ok(mapOf("uuid" to uuid))
    }
    get("uploads/{uuid}") { call ->
        Reply.bytes(call.state.annotationStore.uploads[call.param("uuid")] ?: throw ApiError.notFound("Upload"), "audio/mpeg")
    }

    // Share backgrounds (images served here) and the count of a quote's shares by type.
    get("backgrounds") { call ->
        Reply.ok(call.state.annotationStore.backgrounds.indices.map { "${call.baseUrl}backgrounds/$it.png" })
    }
    get("backgrounds/{n}.png") { call ->
        val rgb = call.state.annotationStore.backgrounds.getOrNull(call.param("n").toIntOrNull() ?: -1)
            ?: throw ApiError.notFound("Background")
        Reply.bytes(solidPng(64, 64, rgb), "image/png")
    }
    post("quotes/{id}/shares/{type}") { call ->
        val quote = call.quote()
        val shares = call.state.annotationStore.shares.getOrPut(quote.id) { mutableMapOf() }
        shares[call.param("type")] = (shares[call.param("type")] ?: 0) + 1
        Reply.ok(mapOf("status" to 200))
    }

    // Reactions to a quote, book, author or feed item: models.Reaction {character, users}.
    get("{model}/{id}/reactions") { call ->
        val reactions = call.visibleReactions(call.param("model"), call.param("id"))
        Reply.ok(reactions.groupBy { it.character }.map { (character, list) -> mapOf("character" to character, "users" to list.map { it.userId }) })
    }
    post("{model}/{id}/reactions/{character}") { call ->
        val user = call.requireUser()
        val model = call.param("model")
        val id = call.param("id")
        if (model == "quotes") call.quote(id)
        val character = call.param("character")
        val store = call.state.annotationStore
        if (store.reactions.none { it.model == model && it.modelId == id && it.userId == user.id && it.character == character }) {
            val acl = call.body.takeIf { it.isNotBlank() }?.let { call.json().get("highlight_acl") }?.takeIf { it.isJsonObject }?.asJsonObject
            store.reactions += StoredReaction(model, id, user.id, character, call.audience(acl), now())
        }
        if (model == "quotes") call.state.notifyWatchers(id, user.id)
        Reply.ok(mapOf("status" to 200))
    }
    delete("{model}/{id}/reactions/{character}") { call ->
        val user = call.requireUser()
        val model = call.param("model")
        val id = call.param("id")
        val removed = call.state.annotationStore.reactions.removeAll {
            it.model == model && it.modelId == id && it.userId == user.id && it.character == call.param("character")
        }
        if (!removed) throw ApiError.notFound("Reaction")
        if (model == "quotes") call.state.notifyWatchers(id, user.id)
        Reply.ok(mapOf("status" to 200))
    }

    // Bookmarks: a quote once per user (409 the second time), removed without a body (batch).
    post("quotes/{id}/bookmark") { call ->
        val user = call.requireUser()
        val quote = call.quote()
        val store = call.state.annotationStore
        if (store.bookmarks.any { it.quoteId == quote.id && it.userId == user.id }) throw ApiError(409, "Already bookmarked")
        store.bookmarks += StoredBookmark(user.id, quote.id, now())
        Reply.noContent()
    }
    delete("quotes/{id}/bookmark") { call ->
        val user = call.requireUser()
        if (!call.state.annotationStore.bookmarks.removeAll { it.quoteId == call.param("id") && it.userId == user.id }) {
            throw ApiError.notFound("Bookmark")
        }
        Reply.noContent()
    }
    // models.BookmarkedForm: the caller's forms with bookmarks, most recently bookmarked first.
    get("forms/bookmarked") { call ->
        val user = call.requireUser()
        val quotes = call.state.quoteBook.quotes
        val byForm = call.state.annotationStore.bookmarks.filter { it.userId == user.id }.sortedByDescending { it.created }
            .groupBy { quotes.getValue(it.quoteId).formId }
        call.page(byForm.map { (formId, bookmarks) -> mapOf("form" to formId, "nb_bookmarks" to bookmarks.size) })
    }
    // models.Bookmark of the caller in a form, by position in the book (sort=position) or newest first.
    get("forms/{id}/bookmarks") { call ->
        val user = call.requireUser()
        val quotes = call.state.quoteBook.quotes
        val bookmarks = call.state.annotationStore.bookmarks.filter { it.userId == user.id && quotes[it.quoteId]?.formId == call.param("id") }
        val sorted = if (call.query("sort") == "position") bookmarks.sortedBy { quotes.getValue(it.quoteId).sentenceId } else bookmarks.sortedByDescending { it.created }
        call.page(sorted.map { mapOf("quote" to it.quoteId, "created" to it.created) })
    }

    // Highlighted quotes with their highlights, notes and reactions, filtered and sorted.
    get("quotes/highlighted") { call -> call.page(call.readingActivities()) }

    // Server-sent events: `data: {"quote": id}` each time someone else changes a quote of the form.
    get("forms/{id}/reader/watch") { call ->
        if (call.state.books[call.param("id")] == null) throw ApiError.notFound("Form")
        val watcher = Watcher(call.param("id"), call.user?.id)
        val store = call.state.annotationStore
        store.watchers += watcher
        Reply(contentType = "text/event-stream", stream = { out ->
            try {
                out.write(":\n\n".toByteArray())
                out.flush()
                while (!Thread.currentThread().isInterrupted) {
                    val event = watcher.events.poll(1, TimeUnit.SECONDS)
                    out.write((if (event != null) "event: quote\ndata: $event\n\n" else ":\n\n").toByteArray())
                    out.flush()
                }
            } catch (e: InterruptedException) {
                // the server stops
            } finally {
                synchronized(call.state) { store.watchers.remove(watcher) }
            }
        })
    }
}
