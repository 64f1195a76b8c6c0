// Backend stand-in: the catalogue reads of the app's backend, which can't be had here: the
// bookstore root, stores by id and by slug, a store's footer forms, forms, authors, and the
// cover and portrait images (solid-colour PNGs made here) that their answers link to.
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

fun Routes.catalogueRoutes() {
    get("stores/root") { call ->
        Reply.ok(mapOf("store" to call.state.rootStoreId, "topbar" to call.state.topBar))
    }

    get("stores/lookup") { call ->
        val slug = call.query("slug")
        val store = call.state.stores.values.firstOrNull { it.slug == slug } ?: throw ApiError.notFound("Store")
        Reply.ok(storeJson(call, store))
    }

    get("stores/{id}") { call -> Reply.ok(storeJson(call, call.store())) }

    // The form ids of a store's footer, sorted as ExploreAction.SetSortingOrder asks; no sort
    // keeps the store's own order.
    get("stores/{id}/footer/forms") { call ->
        val books = call.store().footerForms?.mapNotNull(call.state.books::get) ?: throw ApiError.notFound("Store footer")
        val sorted = when (call.query("sort")) {
            null -> books
            "title" -> books.sortedBy { it.title }
            "authors.name" -> books.sortedBy { book -> book.authorIds.firstOrNull()?.let(call.state.authors::get)?.name }
            "prices.amount" -> books.sortedBy { book -> book.prices.minOfOrNull { (it["amount"] as? Int) ?: 0 } ?: Int.MAX_VALUE }
            "publication_date" -> books.sortedByDescending { it.published }
            else -> throw ApiError.badRequest("Unknown sort")
        }
        call.page(sorted.map { it.formId })
    }

    get("forms/{id}") { call ->
        val book = call.state.books[call.param("id")] ?: throw ApiError.notFound("Form")
        Reply.ok(formJson(call, book))
    }

    get("authors/{id}") { call ->
        val author = call.state.authors[call.param("id")] ?: throw ApiError.notFound("Author")
        Reply.ok(authorJson(call, author))
    }

    // "<id>.png" of a book form, an author or a store, in its seed colour.
    get("images/{name}") { call ->
        val id = call.param("name").removeSuffix(".png")
        val state = call.state
        val (width, height, color) = state.books[id]?.let { Triple(120, 180, it.color) }
            ?: state.authors[id]?.let { Triple(96, 96, it.color) }
            ?: state.stores[id]?.let { Triple(320, 120, it.color) }
            ?: throw ApiError.notFound("Image")
        Reply.bytes(solidPng(width, height, color), "image/png")
    }
}

private fun Call.store(): SeedStore = state.stores[param("id")] ?: throw ApiError.notFound("Store")

fun imageUrl(call: Call, id: String) = "${call.baseUrl}images/$id.png"

/** models.Bookstore; a footer is there when the store lists footer forms. */
fun storeJson(call: Call, store: SeedStore): Map<String, Any?> = mapOf(
    "id" to store.id,
    "header" to mapOf(
        "title" to mapOf("value" to store.title, "show" to true),
        "image" to mapOf("value" to imageUrl(call, store.id), "show" to true),
        "description" to mapOf("value" to store.description, "show" to true),
    ),
    "sidebar" to store.sidebar,
    "content" to store.content,
    "footer" to store.footerForms?.let { mapOf("type" to "forms") },
)

fun authorJson(call: Call, author: SeedAuthor, role: String? = null): Map<String, Any?> = mapOf(
    "id" to author.id,
    "image" to imageUrl(call, author.id),
    "slug" to author.slug,
    "name" to author.name,
    "biography" to mapOf("en" to author.biography),
    "role" to role,
)

/**
 * models.Form as the caller sees it: the licence is active only for a user granted access; an
 * upload is editable by its uploader, and an uploaded article names the address it was saved from.
 */
fun formJson(call: Call, book: SeedBook): Map<String, Any?> = call.state.libraryStore.uploads[book.formId].let { upload -> mapOf(
    "id" to book.formId,
    "book" to mapOf("id" to book.bookId, "slug" to book.slug, "forms" to mapOf(book.formType to book.formId)),
    "title" to book.title,
    "short_title" to book.title.substringBefore(':'),
    "image" to imageUrl(call, book.formId),
    "authors" to book.authorIds.mapNotNull(call.state.authors::get).map { authorJson(call, it, "author") },
    "prices" to book.prices,
    "licence" to mapOf("active" to call.state.hasAccess(call.user?.id, book.formId)),
    "can" to mapOf("sample" to (book.sample && !call.state.hasAccess(call.user?.id, book.formId)), "edit" to (upload != null && upload.first == call.user?.id)),
    "uploaded" to upload?.let { mapOf("kind" to if (it.second == "uploaded-articles") "article" else book.formType) },
    "article" to call.state.libraryStore.articleSources[book.formId]?.let { mapOf("source" to it) },
    "isbn" to book.isbn,
    "publisher" to book.publisher,
    "publication_date" to book.published,
    "language" to book.language,
    "description" to book.description,
    "is_free" to book.prices.any { it["method"] == "free" },
    "extents" to mapOf("pages" to book.pages, "duration" to book.takeIf { it.formType == "audio" }?.let { AudioBook(it).durationSeconds }),
    "tags" to book.tags,
    "form" to book.formType,
    "library_item" to call.user?.let { call.state.libraryItemJson(it.id, book.formId) },
) }

/** A PNG of one colour (8-bit RGB), written by hand so no image library is needed. */
fun solidPng(width: Int, height: Int, rgb: Int): ByteArray {
    val row = ByteArray(1 + width * 3)
    for (x in 0 until width) {
        row[1 + x * 3] = (rgb shr 16).toByte()
        row[2 + x * 3] = (rgb shr 8).toByte()
        row[3 + x * 3] = rgb.toByte()
    }
    val pixels = ByteArrayOutputStream().also { bytes ->
        DeflaterOutputStream(bytes).use { out -> repeat(height) { out.write(row) } }
    }.toByteArray()
    val png = ByteArrayOutputStream()
    val data = DataOutputStream(png)
    fun chunk(type: String, content: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        data.writeInt(content.size)
        data.write(typeBytes)
        data.write(content)
        data.writeInt(CRC32().apply { update(typeBytes); update(content) }.value.toInt())
    }
    data.write(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", pixels)
    chunk("IEND", ByteArray(0))
    return png.toByteArray()
}
