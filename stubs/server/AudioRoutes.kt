// Backend stand-in: the endpoints of audio upload, read-alouds and replies, audio positions, on the in-memory state.
// The seed's audiobooks get their segmentation and chapter recordings here: each chapter is a tone
// made here as 16-bit PCM WAV, as long as its words take to say. (Uploads are AnnotationRoutes'
// `upload`; audio position pings are ReaderRoutes' `positions/{position}/pings`.)
package stubs.server

import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** A seed audiobook: one WAV recording per chapter of its text, numbered as the text's sentences. */
class AudioBook(val book: SeedBook) {
    val text = BookText(book)
    val assetIds = text.assets.indices.map { "chapter${it + 1}.wav" }

    /** About three words a second, two seconds at least. */
    fun seconds(index: Int) = maxOf(2, (text.assets[index].sentences.sumOf { it.second.split(' ').size } + 2) / 3)

    val durationSeconds get() = assetIds.indices.sumOf(::seconds)

    /** Chapter [index] as a WAV: a tone (a higher one for each chapter), 8 kHz mono. */
    fun wav(index: Int, rate: Int = 8000): ByteArray {
        val samples = seconds(index) * rate
        val hz = 440.0 + 110 * index
        val out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        out.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        out.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) out.putShort((sin(2 * PI * hz * i / rate) * 8000).toInt().toShort())
        return out.array()
    }

    /** models.Segmentation of audio resources, with the caller's last audio ping. */
    fun segmentationJson(call: Call): Map<String, Any?> {
        val userId = call.user?.id
        val lastPing = call.state.readerStore.pings.lastOrNull { it.userId == userId && it.formId == book.formId && it.assetId != null }
        val spans = text.assets.map { mapOf("first" to it.sentences.first().first, "last" to it.sentences.last().first) }
        return mapOf(
            "id" to text.segmentationId,
            "spine" to assetIds,
            "sample" to if (book.sample) mapOf("from" to spans[0]["first"], "to" to spans[0]["last"], "concerned" to assetIds.take(1)) else null,
            "sentencesCount" to text.sentenceCount,
            "resources" to assetIds.withIndex().associate { (i, id) ->
                id to mapOf("mime" to "audio/wav", "title" to text.assets[i].title, "duration" to seconds(i), "spans" to spans[i],
                    "byteLength" to 44 + seconds(i) * 16000)
            },
            "chapters" to assetIds.withIndex().map { (i, id) -> mapOf("id" to id, "title" to text.assets[i].title, "anchor" to null, "level" to 1) },
            "book" to book.bookId,
            "last_ping" to lastPing?.let { mapOf("sentence" to it.sentenceId, "asset" to it.assetId, "position" to it.position) },
        )
    }
}

class StoredReadAloud(
    val id: String,
    val userId: String,
    val formId: String,
    val startQuoteId: String,
    val endQuoteId: String,
    val title: String,
    val uploadId: String,
    val languageCode: String?,
    val created: Double,
    var audience: Audience,
)

/** A reply to a read-aloud; [content] is models.UserContent as the client reads it. */
class StoredReadAloudReply(val id: String, val readAloudId: String, val userId: String, var content: Map<String, Any?>, val created: Double)

class ReadAloudStore {
    val readAlouds = linkedMapOf<String, StoredReadAloud>()
    val replies = linkedMapOf<String, StoredReadAloudReply>()
    var nextId = 1
}

val ServerState.readAloudStore get() = part { ReadAloudStore() }

private fun now() = System.currentTimeMillis() / 1000.0

/** The read-aloud of the path, if the caller sees it in the call's reading context. */
private fun Call.readAloud(): StoredReadAloud =
    state.readAloudStore.readAlouds[param("id")]?.takeIf { sees(it.userId, it.audience) } ?: throw ApiError.notFound("Read-aloud")

private fun Call.readAloudReply(): StoredReadAloudReply {
    val readAloud = readAloud()
    return state.readAloudStore.replies[param("replyId")]?.takeIf { it.readAloudId == readAloud.id } ?: throw ApiError.notFound("Reply")
}

private fun Call.requireAuthor(authorId: String) {
    if (requireUser().id != authorId) throw ApiError(403, "Only its author may change it")
}

/** models.Acl (a user's): its audience and what the caller may do. */
private fun Call.aclJson(ownerId: String, audience: Audience?): Map<String, Any?> = mapOf(
    "type" to "user",
    "value" to (audience?.value ?: "EVERYBODY"),
    "user" to ownerId,
    "reading_groups" to audience?.groups?.toList()?.takeIf { it.isNotEmpty() },
    "can" to mapOf("edit" to (user?.id == ownerId), "delete" to (user?.id == ownerId)),
)

/** models.ReadAloud: the recording at its upload's URL, about 2000 bytes a second. */
private fun Call.readAloudJson(readAloud: StoredReadAloud): Map<String, Any?> {
    val author = state.users.getValue(readAloud.userId)
    val bytes = state.annotationStore.uploads[readAloud.uploadId]?.size ?: 0
    return mapOf(
        "id" to readAloud.id,
        "acl" to aclJson(readAloud.userId, readAloud.audience),
        "content" to mapOf("duration" to bytes / 2000.0, "url" to "${baseUrl}uploads/${readAloud.uploadId}"),
        "created" to readAloud.created,
        "start_quote" to readAloud.startQuoteId,
        "end_quote" to readAloud.endQuoteId,
        "form" to readAloud.formId,
        "title" to readAloud.title,
        "user" to mapOf(
            "id" to author.id,
            "image" to (fullUserJson(this, author)["image"] ?: imageUrl(this, author.id)),
            "name" to mapOf("first" to author.firstName, "last" to author.lastName),
            "username" to author.username,
        ),
    )
}

private fun Call.replyJson(reply: StoredReadAloudReply): Map<String, Any?> = mapOf(
    "id" to reply.id,
    "readaloud" to reply.readAloudId,
    "acl" to aclJson(reply.userId, null),
    "content" to reply.content,
    "created" to reply.created,
    "user" to reply.userId,
)

/** "created" (oldest first) or "-created" (newest first). */
private fun <T> Call.sortedByCreation(items: Collection<T>, created: (T) -> Double): List<T> =
    if (query("sort") == "-created") items.sortedByDescending(created) else items.sortedBy(created)

private fun JsonObject.createdOrNow() = get("created")?.takeIf { it.isJsonPrimitive }?.asDouble ?: now()

fun Routes.audioRoutes() {
    // The seed's audiobooks, under their own form ids: literal segments outrank the reader's text
    // segmentation and assets (forms/{id}/...).
    Seed.books.filter { it.formType == "audio" }.forEach { seed ->
        get("forms/${seed.formId}/segmentation") { call -> Reply.ok(AudioBook(seed).segmentationJson(call)) }
        // A chapter's recording, for a user who owns the form or for the sample (the first chapter).
        get("forms/${seed.formId}/segmentations/{segmentation}/assets/{asset}") { call ->
            val audioBook = AudioBook(seed)
            if (call.param("segmentation") != audioBook.text.segmentationId) throw ApiError.notFound("Segmentation")
            val index = audioBook.assetIds.indexOf(call.param("asset")).takeIf { it >= 0 } ?: throw ApiError.notFound("Asset")
            if (!call.state.hasAccess(call.user?.id, seed.formId) && !(seed.sample && index == 0)) {
                throw ApiError(403, "No access to this asset")
            }
            Reply(200, bytes = audioBook.wav(index), contentType = "audio/wav",
                headers = mapOf("X-Garvira-Password" to audioBook.text.segmentationId))
        }
    }

    // The read-alouds of a form the caller sees in the reading context, as models.ReadAloudRef.
    get("forms/{id}/readalouds") { call ->
        val formId = call.param("id").takeIf(call.state.books::containsKey) ?: throw ApiError.notFound("Form")
        val visible = call.state.readAloudStore.readAlouds.values.filter { it.formId == formId && call.sees(it.userId, it.audience) }
        call.page(call.sortedByCreation(visible) { it.created }.map { mapOf("readaloud" to it.id) })
    }

    // ReadAloudPostBody {content {language_code, value = upload uuid}, end_quote, session, title,
    // created, acl} from the start quote, posted in the posting context.
    post("quotes/{id}/readalouds") { call ->
        val user = call.requireUser()
        val quotes = call.state.quoteBook.quotes
        val start = quotes[call.param("id")] ?: throw ApiError.notFound("Quote")
        val body = call.json()
        val end = body.string("end_quote")?.let(quotes::get)?.takeIf { it.formId == start.formId } ?: throw ApiError.notFound("End quote")
        val content = body.get("content")?.takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiError.badRequest("content is required")
        val uploadId = content.string("value")?.takeIf(call.state.annotationStore.uploads::containsKey) ?: throw ApiError.notFound("Upload")
        val title = body.string("title")?.takeIf { it.isNotBlank() } ?: throw ApiError(406, "The title is empty", field = "title")
        val store = call.state.readAloudStore
        val readAloud = StoredReadAloud("readaloud-${store.nextId++}", user.id, start.formId, start.id, end.id, title, uploadId,
            content.string("language_code"), body.createdOrNow(), call.audience(body.get("acl")?.takeIf { it.isJsonObject }?.asJsonObject))
        store.readAlouds[readAloud.id] = readAloud
        Reply.ok(mapOf("id" to readAloud.id))
    }

    get("readalouds/{id}") { call -> Reply.ok(call.readAloudJson(call.readAloud())) }
    // PrivacyBody {acl {value}, reading_group}: by its author only.
    put("readalouds/{id}") { call ->
        val readAloud = call.readAloud()
        call.requireAuthor(readAloud.userId)
        val body = call.json()
        val value = body.get("acl")?.takeIf { it.isJsonObject }?.asJsonObject?.string("value") ?: throw ApiError.badRequest("acl.value is required")
        val groups = body.string("reading_group")?.let { setOf(it) } ?: readAloud.audience.groups
        readAloud.audience = Audience(value, groups, readAloud.audience.courseId, readAloud.audience.schoolId)
        Reply.noContent()
    }
    delete("readalouds/{id}") { call ->
        val readAloud = call.readAloud()
        call.requireAuthor(readAloud.userId)
        val store = call.state.readAloudStore
        store.readAlouds.remove(readAloud.id)
        store.replies.values.removeAll { it.readAloudId == readAloud.id }
        Reply.noContent()
    }

    // Replies: whoever sees the read-aloud sees them and may reply (text or uploaded audio).
    get("readalouds/{id}/replies") { call ->
        val readAloud = call.readAloud()
        val replies = call.state.readAloudStore.replies.values.filter { it.readAloudId == readAloud.id }
        call.page(call.sortedByCreation(replies) { it.created }.map { call.replyJson(it) })
    }
    post("readalouds/{id}/replies") { call ->
        val user = call.requireUser()
        val readAloud = call.readAloud()
        val body = call.json()
        val store = call.state.readAloudStore
        val reply = StoredReadAloudReply("readaloud-reply-${store.nextId++}", readAloud.id, user.id, call.content(body), body.createdOrNow())
        store.replies[reply.id] = reply
        Reply.ok(mapOf("id" to reply.id))
    }
    get("readalouds/{id}/replies/{replyId}") { call -> Reply.ok(call.replyJson(call.readAloudReply())) }
    put("readalouds/{id}/replies/{replyId}") { call ->
        val reply = call.readAloudReply()
        call.requireAuthor(reply.userId)
        reply.content = call.content(call.json())
        Reply.noContent()
    }
    delete("readalouds/{id}/replies/{replyId}") { call ->
        val reply = call.readAloudReply()
        call.requireAuthor(reply.userId)
        call.state.readAloudStore.replies.remove(reply.id)
        Reply.noContent()
    }
}
