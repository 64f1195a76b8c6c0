// Backend stand-in: the endpoints of shelves, shelving, form search, uploads, downloads (library jobs), on the in-memory state.
// Custom shelves (models.Shelf) and each user's slug shelves (Shelf.Slug values) are kept here; the
// auto shelves ("all", "bought", "uploaded", ...) are worked out from what the user has. Uploaded
// EPUBs, PDFs and articles become forms of the catalogue, read by the reader endpoints like any other.
package stubs.server

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

class StoredShelf(val id: String, var title: String, val userId: String) {
    var privacy = "ME"
    var modified = System.currentTimeMillis()
    val forms = mutableListOf<String>()
}

class LibraryStore {
    val shelves = linkedMapOf<String, StoredShelf>()
    /** (user id, slug) -> form ids, newest last: the shelves a user files books into. */
    val slugForms = mutableMapOf<Pair<String, String>, MutableList<String>>()
    val slugPrivacy = mutableMapOf<Pair<String, String>, String>()
    /** Uploaded form id -> (uploader, "uploaded" or "uploaded-articles"). */
    val uploads = linkedMapOf<String, Pair<String, String>>()
    /** Uploaded article form id -> the web address it was saved from. */
    val articleSources = mutableMapOf<String, String>()
    var nextId = 1
}

val ServerState.libraryStore get() = part { LibraryStore() }

private val statusSlugs = mapOf("reading" to "READING", "read" to "READ", "wants-to-read" to "WANTS_TO_READ")

/** models.LibraryItem of a form for a user: its status shelf and the user's custom shelves holding it. */
fun ServerState.libraryItemJson(userId: String, formId: String) = mapOf(
    "status" to statusSlugs.entries.firstOrNull { formId in libraryStore.slugForms[userId to it.key].orEmpty() }?.value,
    "shelves" to libraryStore.shelves.values.filter { it.userId == userId && formId in it.forms }.map { it.id },
)

fun Routes.libraryRoutes() {
    get("users/{id}/shelves") { call ->
        val shelves = call.state.libraryStore.shelves.values.filter { it.userId == call.param("id") }
        val sorted = if (call.query("sort") == "-last_modified") shelves.sortedByDescending { it.modified } else shelves
        call.page(sorted.map { shelfJson(call, it) })
    }

    // Status shelves answer form ids; auto shelves answer FormResult with the sources of each form.
    get("users/{id}/shelves/{shelf}/forms") { call ->
        val userId = call.param("id")
        val slug = call.param("shelf")
        val library = call.state.libraryStore
        val page = if (slug in statusSlugs) call.page(call.sorted(library.slugForms[userId to slug].orEmpty().reversed(), userId))
        else call.page(call.sorted(call.state.autoShelf(userId, slug), userId).map { mapOf("form" to it, "sources" to call.state.sourcesOf(userId, it)) })
        Reply(page.status, page.body, page.headers + ("X-Garvira-Privacy" to (library.slugPrivacy[userId to slug] ?: "ME")))
    }

    patch("users/{id}/shelves/{slug}/forms") { call ->
        val userId = call.ownUser()
        val slug = call.param("slug").takeIf { it in statusSlugs } ?: throw ApiError(403, "This shelf is filled by the app")
        val forms = call.queryList("form").onEach(call::requireForm)
        statusSlugs.keys.forEach { call.state.libraryStore.slugForms[userId to it]?.removeAll(forms) }
        call.state.libraryStore.slugForms.getOrPut(userId to slug) { mutableListOf() } += forms
        Reply.ok(emptyMap<String, Any>())
    }

    delete("users/{userId}/shelves/{slug}/forms") { call ->
        val userId = call.ownUser("userId")
        val forms = call.queryList("form")
        val library = call.state.libraryStore
        when (val slug = call.param("slug")) {
            in statusSlugs -> library.slugForms[userId to slug]?.removeAll(forms)
            "all" -> {
                library.slugForms.filterKeys { it.first == userId }.values.forEach { it.removeAll(forms) }
                library.shelves.values.filter { it.userId == userId }.forEach { it.forms.removeAll(forms) }
            }
            else -> throw ApiError(403, "Books can't be taken out of this shelf")
        }
        Reply.ok(emptyMap<String, Any>())
    }

    put("users/{id}/shelves/{slug}") { call ->
        val userId = call.ownUser()
        call.json().string("privacy")?.let { call.state.libraryStore.slugPrivacy[userId to call.param("slug")] = it }
        Reply.ok(emptyMap<String, Any>())
    }

    post("shelves") { call ->
        val user = call.requireUser()
        val title = call.json().string("title")?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError.badRequest("title is required")
        val library = call.state.libraryStore
        if (library.shelves.values.any { it.userId == user.id && it.title.equals(title, true) }) throw ApiError(406, "Shelf already exists")
        val shelf = StoredShelf("shelf-${library.nextId++}", title, user.id)
        library.shelves[shelf.id] = shelf
        Reply.ok(shelfJson(call, shelf))
    }

    get("shelves/{id}") { call -> Reply.ok(shelfJson(call, call.shelf())) }

    put("shelves/{id}") { call ->
        val shelf = call.ownShelf()
        val body = call.json()
        body.string("title")?.let { shelf.title = it.trim().takeIf(String::isNotEmpty) ?: throw ApiError.badRequest("title is required") }
        body.string("privacy")?.let { shelf.privacy = it }
        shelf.modified = System.currentTimeMillis()
        Reply.ok(shelfJson(call, shelf))
    }

    delete("shelves/{id}") { call ->
        val shelf = call.ownShelf()
        call.state.libraryStore.shelves.remove(shelf.id)
        call.state.searchables.shelves.remove(shelf.id)
        Reply.ok(emptyMap<String, Any>())
    }

    get("shelves/{id}/forms") { call ->
        val shelf = call.shelf()
        call.page(call.sorted(shelf.forms.reversed(), shelf.userId))
    }

    patch("shelves/{id}/forms") { call ->
        val shelf = call.ownShelf()
        call.queryList("form").onEach(call::requireForm).filter { it !in shelf.forms }.forEach { shelf.forms += it }
        shelf.modified = System.currentTimeMillis()
        Reply.ok(emptyMap<String, Any>())
    }

    delete("shelves/{id}/forms") { call ->
        val shelf = call.ownShelf()
        shelf.forms.removeAll(call.queryList("form"))
        shelf.modified = System.currentTimeMillis()
        Reply.ok(emptyMap<String, Any>())
    }

    post("forms/epub") { call ->
        val (title, paragraphs) = readEpub(call.bodyBytes) ?: throw ApiError(406, "Not an EPUB")
        Reply.ok(formJson(call, call.upload(title, paragraphs, "uploaded")))
    }

    post("forms/pdf") { call ->
        if (!call.bodyBytes.decodeToString(0, minOf(5, call.bodyBytes.size)).startsWith("%PDF")) throw ApiError(406, "Not a PDF")
        val title = call.query("filename")?.takeIf { it.isNotBlank() } ?: throw ApiError.badRequest("filename is required")
        Reply.ok(formJson(call, call.upload(title, listOf(title), "uploaded", "pdf")))
    }

    post("forms/article") { call ->
        val url = call.json().string("url")?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?: throw ApiError(406, "A web address is expected", "invalid", "url")
        val title = url.substringAfter("://").trimEnd('/')
        val book = call.upload(title, listOf(url), "uploaded-articles")
        call.state.libraryStore.articleSources[book.formId] = url
        Reply.ok(formJson(call, book))
    }

    put("forms/{id}") { call ->
        val book = call.requireForm(call.param("id"))
        if (call.state.libraryStore.uploads[book.formId]?.first != call.requireUser().id) throw ApiError(403, "Not your upload")
        val title = call.json().string("title")?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError.badRequest("title is required")
        val renamed = SeedBook(book.formId, book.bookId, book.slug, title, book.authorIds, book.description, book.published,
            book.pages, book.prices, book.sample, book.color, book.chapters, book.publisher, formType = book.formType)
        call.state.books[book.formId] = renamed
        Reply.ok(formJson(call, renamed))
    }
}

private fun shelfJson(call: Call, shelf: StoredShelf): Map<String, Any?> = mapOf(
    "id" to shelf.id, "title" to shelf.title, "privacy" to shelf.privacy,
    "user" to call.state.users[shelf.userId]?.let { userJson(it, call.user) },
).also { call.state.searchables.shelves[shelf.id] = it }

/** The forms of an auto shelf: what the user filed, bought, uploaded or last read (pinged in the reader). */
private fun ServerState.autoShelf(userId: String, slug: String): List<String> {
    val library = libraryStore
    val uploaded = library.uploads.filterValues { it.first == userId }
    val bought = access.filter { it.first == userId && it.second !in uploaded }.map { it.second }
    return when (slug) {
        "bought" -> bought
        "uploaded", "uploaded-articles" -> uploaded.filterValues { it.second == slug }.keys.toList()
        "last-read" -> readerStore.pings.filter { it.userId == userId }.map { it.formId }.reversed().distinct()
        "all" -> (library.slugForms.filterKeys { it.first == userId }.values.flatten() +
            library.shelves.values.filter { it.userId == userId }.flatMap { it.forms } + bought + uploaded.keys).distinct()
        else -> emptyList()
    }
}

/** FormSource JSON: the status, custom shelves and auto shelves a form is in. */
private fun ServerState.sourcesOf(userId: String, formId: String): List<Map<String, String>> =
    statusSlugs.filter { formId in libraryStore.slugForms[userId to it.key].orEmpty() }.map { mapOf("type" to "status", "status" to it.value) } +
        libraryStore.shelves.values.filter { it.userId == userId && formId in it.forms }.map { mapOf("type" to "shelf", "shelf" to it.id) } +
        listOf("bought", "uploaded", "uploaded-articles").filter { formId in autoShelf(userId, it) }.map { mapOf("type" to "semi-shelf", "shelf" to it) }

/**
 * A shelf's [forms] (last added first) in the order its `sort` asks (ShelvesRequests.SortingShelvesKey):
 * by title, first author or publication date, "-" for the other way, or "-last_ping" by what
 * [userId] read last; the last added stay first among equals, and other sorts keep [forms] as they are.
 */
private fun Call.sorted(forms: List<String>, userId: String): List<String> {
    val books = state.books
    val sort = query("sort") ?: return forms
    val key: (String) -> Comparable<*>? = when (sort.removePrefix("-")) {
        "title" -> { id -> books[id]?.title?.lowercase() }
        "authors" -> { id -> books[id]?.authorIds?.firstOrNull()?.let(state.authors::get)?.name?.lowercase() }
        "publication_date" -> { id -> books[id]?.published }
        "last_ping" -> { id -> state.readerStore.pings.indexOfLast { it.userId == userId && it.formId == id } }
        else -> return forms
    }
    return forms.sortedWith(if (sort.startsWith("-")) compareByDescending(key) else compareBy(key))
}

private fun Call.shelf(): StoredShelf = state.libraryStore.shelves[param("id")] ?: throw ApiError.notFound("Shelf")

private fun Call.ownShelf(): StoredShelf = shelf().also { if (it.userId != requireUser().id) throw ApiError(403, "Not your shelf") }

private fun Call.ownUser(name: String = "id"): String = param(name).also { if (it != requireUser().id) throw ApiError(403, "Not your library") }

private fun Call.requireForm(id: String): SeedBook = state.books[id] ?: throw ApiError.notFound("Form")

private fun Call.upload(title: String, paragraphs: List<String>, slug: String, type: String = "epub"): SeedBook {
    val user = requireUser()
    val number = state.libraryStore.nextId++
    val book = SeedBook("form-upload-$number", "book-upload-$number", "upload-$number", title, emptyList(), "",
        System.currentTimeMillis() / 1000, maxOf(1, paragraphs.size / 10), emptyList(), false, 0x5A6B7C,
        listOf(Chapter(title, paragraphs)), publisher = user.username, formType = type)
    state.books[book.formId] = book
    state.libraryStore.uploads[book.formId] = user.id to slug
    state.grantAccess(user.id, book.formId)
    return book
}

/** The title (dc:title) and the paragraphs of the (X)HTML documents of an EPUB, in the order of the archive. */
private fun readEpub(bytes: ByteArray): Pair<String, List<String>>? {
    var title: String? = null
    val paragraphs = mutableListOf<String>()
    ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.forEach { entry ->
            val text = zip.readBytes().decodeToString()
            when {
                entry.name.endsWith(".opf") -> title = Regex("<dc:title[^>]*>(.*?)</dc:title>", RegexOption.DOT_MATCHES_ALL).find(text)?.groupValues?.get(1)?.trim()
                entry.name.endsWith("html") -> Regex("<p[^>]*>(.*?)</p>", RegexOption.DOT_MATCHES_ALL).findAll(text)
                    .mapTo(paragraphs) { it.groupValues[1].replace(Regex("<[^>]+>"), "").trim() }
            }
        }
    }
    return title?.let { it to paragraphs }
}
