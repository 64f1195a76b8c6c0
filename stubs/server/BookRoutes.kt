// Backend stand-in: the endpoints of book page, reviews, readers, recommendations, authors, form requests, search, on the in-memory state.
// Books, forms and authors come from the catalogue (Seed.kt); reviews and form requests are kept
// here; reading groups and shelves are found by search once the group and library endpoints put
// them in [Searchables].
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** A review of a book by a user: a rating, and a title and text once written out. */
class StoredReview(val id: String, val bookId: String, val userId: String, var rating: Int, val published: Long) {
    var title: String? = null
    var content: String? = null
    var reactions: List<String> = emptyList()
}

/** A user's request for a form (a student asking for a book). */
class FormRequest(val id: String, val formId: String, val userId: String, val created: Long)

class BookStore {
    val reviews = linkedMapOf<String, StoredReview>()
    val formRequests = mutableListOf<FormRequest>()
    var nextId = 1
}

val ServerState.bookStore get() = part { BookStore() }

/** Reading groups and shelves by id, as the client's models.Group and models.Shelf JSON, for search. */
class Searchables {
    val groups = linkedMapOf<String, Map<String, Any?>>()
    val shelves = linkedMapOf<String, Map<String, Any?>>()
}

val ServerState.searchables get() = part { Searchables() }

fun Routes.bookRoutes() {
    get("books/{id}") { call -> Reply.ok(bookJson(call, call.book())) }

    // The book of a slug, as a link names it ("/read/<slug>").
    get("books/lookup") { call ->
        val slug = call.query("slug")
        Reply.ok(bookJson(call, call.state.books.values.firstOrNull { it.slug == slug } ?: throw ApiError.notFound("Book")))
    }

    get("books/{id}/reviews") { call ->
        val book = call.book()
        call.page(call.state.reviewsOf { it.bookId == book.bookId }.map(::reviewJson))
    }

    get("books/{id}/reviews/mine") { call ->
        Reply.ok(reviewJson(call.myReview(call.book()) ?: throw ApiError.notFound("Review")))
    }

    delete("books/{id}/reviews/mine") { call ->
        val review = call.myReview(call.book()) ?: throw ApiError.notFound("Review")
        call.state.bookStore.reviews.remove(review.id)
        Reply.ok(emptyMap<String, Any>())
    }

    post("books/{id}/reviews") { call ->
        val book = call.book()
        val user = call.requireUser()
        if (call.myReview(book) != null) throw ApiError(409, "Book already reviewed")
        val body = call.json()
        val store = call.state.bookStore
        val review = StoredReview("review-${store.nextId++}", book.bookId, user.id, body.rating() ?: throw ApiError.badRequest("rating is required"), now())
        review.update(body)
        store.reviews[review.id] = review
        Reply.ok(reviewJson(review))
    }

    get("reviews/{id}") { call ->
        Reply.ok(reviewJson(call.state.bookStore.reviews[call.param("id")] ?: throw ApiError.notFound("Review")))
    }

    put("reviews/{id}") { call ->
        val review = call.state.bookStore.reviews[call.param("id")] ?: throw ApiError.notFound("Review")
        if (review.userId != call.requireUser().id) throw ApiError(403, "Not your review")
        val body = call.json()
        body.rating()?.let { review.rating = it }
        review.update(body)
        Reply.ok(reviewJson(review))
    }

    get("users/{id}/reviews") { call ->
        val userId = call.param("id")
        call.page(call.state.reviewsOf { it.userId == userId }.map(::reviewJson))
    }

    // Readers of a form ("reading"): who read in it last first (reader pings), then its owners.
    get("forms/{id}/{slug}") { call ->
        val book = call.state.books[call.param("id")] ?: throw ApiError.notFound("Form")
        if (call.param("slug") != "reading") throw ApiError.notFound("Readers")
        val pinged = call.state.readerStore.pings.filter { it.formId == book.formId }.reversed().map { it.userId }
        val owners = call.state.access.filter { it.second == book.formId }.map { it.first }
        call.page((pinged + owners).distinct().map { mapOf("user" to it) })
    }

    // Other forms ranked by the authors and tags they share with this one.
    get("forms/{formId}/recommendations") { call ->
        val book = call.state.books[call.param("formId")] ?: throw ApiError.notFound("Form")
        val scored = call.state.books.values.filter { it !== book }.map { other ->
            other to (other.authorIds.intersect(book.authorIds.toSet()).size * 2 + other.tags.intersect(book.tags.toSet()).size)
        }.filter { it.second > 0 }.sortedByDescending { it.second }
        Reply.ok(scored.map { (other, score) -> mapOf("form" to other.formId, "score" to score.toFloat()) })
    }

    post("forms/{id}/requests") { call ->
        val book = call.state.books[call.param("id")] ?: throw ApiError.notFound("Form")
        val user = call.requireUser()
        val store = call.state.bookStore
        if (store.formRequests.any { it.formId == book.formId && it.userId == user.id }) throw ApiError(409, "Form already requested")
        val request = FormRequest("form-request-${store.nextId++}", book.formId, user.id, now())
        store.formRequests += request
        Reply.ok(mapOf("id" to request.id, "form" to request.formId, "user" to request.userId, "created" to request.created))
    }

    // A school's library: a store of the books of its classrooms, for the school's members.
    get("schools/{id}/library") { call ->
        val school = call.state.courseStore.schools[call.param("id")] ?: throw ApiError.notFound("School")
        if (call.requireUser().id !in call.state.membersOf(school.id)) throw ApiError(403, "Not a member of this school")
        val formIds = call.state.courseStore.courses.values.filter { it.schoolId == school.id }.flatMap { it.formIds }.distinct()
        Reply.ok(mapOf(
            "id" to "library-${school.id}",
            "header" to mapOf("title" to mapOf("value" to school.name, "show" to true), "image" to mapOf("value" to "", "show" to false)),
            "sidebar" to emptyList<Any>(),
            "content" to listOf(mapOf("type" to "crossline-forms", "forms" to formIds, "header" to mapOf("title" to school.name))),
        ))
    }

    get("authors/{id}/forms") { call ->
        val author = call.state.authors[call.param("id")] ?: throw ApiError.notFound("Author")
        call.page(call.state.books.values.filter { author.id in it.authorIds }.map { mapOf("form" to it.formId) })
    }

    get("forms/search") { call ->
        val match = call.matcher()
        call.page(call.state.books.values.filter { book ->
            match(book.title) || book.authorIds.mapNotNull(call.state.authors::get).any { match(it.name) }
        }.map { book ->
            mapOf("id" to book.formId, "result" to mapOf(
                "image" to imageUrl(call, book.formId),
                "title" to book.title,
                "description" to book.description,
                "authors" to book.authorIds.mapNotNull(call.state.authors::get).map { authorJson(call, it, "author") },
            ))
        })
    }

    get("users/search") { call ->
        val match = call.matcher()
        val school = call.query("school")?.let { call.state.memberships[it].orEmpty() }
        val accountType = call.query("account_type")
        call.page(call.state.users.values.filter { user ->
            (match(user.username) || match(listOfNotNull(user.firstName, user.lastName).joinToString(" "))) &&
                (school == null || user.id in school) && (accountType == null || user.accountType == accountType)
        }.map { user ->
            mapOf("id" to user.id, "result" to mapOf("name" to mapOf("first" to user.firstName, "last" to user.lastName), "username" to user.username))
        })
    }

    get("authors/search") { call ->
        val match = call.matcher()
        call.page(call.state.authors.values.filter { match(it.name) }.map { author ->
            mapOf("id" to author.id, "result" to mapOf("name" to author.name, "slug" to author.slug, "image" to imageUrl(call, author.id)))
        })
    }

    get("reading-groups/search") { call ->
        val match = call.matcher()
        call.page(call.state.searchables.groups.values.filter { match(it["name"] as? String ?: "") }.map { group ->
            mapOf("id" to group["id"], "result" to mapOf("slug" to group["slug"], "name" to group["name"], "forms" to group["forms"]))
        })
    }

    get("shelves/search") { call ->
        val match = call.matcher()
        call.page(call.state.searchables.shelves.values.filter { match(it["title"] as? String ?: "") }.map { shelf ->
            mapOf("id" to shelf["id"], "result" to shelf)
        })
    }
}

private fun now() = System.currentTimeMillis() / 1000

/** The book of a book id (models.Book.id), from the catalogue. */
private fun Call.book(): SeedBook = param("id").let { id -> state.books.values.firstOrNull { it.bookId == id } } ?: throw ApiError.notFound("Book")

private fun Call.myReview(book: SeedBook): StoredReview? {
    val user = requireUser()
    return state.bookStore.reviews.values.firstOrNull { it.bookId == book.bookId && it.userId == user.id }
}

/** Reviews, newest first. */
private fun ServerState.reviewsOf(filter: (StoredReview) -> Boolean) =
    bookStore.reviews.values.filter(filter).sortedByDescending { it.published }

private fun JsonObject.rating(): Int? = get("rating")?.takeUnless { it.isJsonNull }?.asInt?.also {
    if (it !in 1..5) throw ApiError(406, "Rating must be from 1 to 5", "invalid", "rating")
}

/** Takes the fields a review body (network.models.ReviewBody) holds; fields left out stay as they are. */
private fun StoredReview.update(body: JsonObject) {
    body.string("title")?.let { title = it.ifBlank { null } }
    (body.get("content") as? JsonObject)?.string("value")?.let { content = it.ifBlank { null } }
    (body.get("reactions") as? JsonArray)?.let { reactions = it.map { reaction -> reaction.asString } }
}

/** models.Book: the average of its ratings and the caller's own one. */
fun bookJson(call: Call, book: SeedBook): Map<String, Any?> {
    val ratings = call.state.reviewsOf { it.bookId == book.bookId }
    val mine = call.user?.let { user -> ratings.firstOrNull { it.userId == user.id } }
    return mapOf(
        "id" to book.bookId,
        "slug" to book.slug,
        "average_rating" to ratings.map { it.rating }.average().takeUnless { it.isNaN() },
        "_me" to mapOf("rating" to mine?.rating),
        "forms" to mapOf(book.formType to book.formId),
    )
}

/** models.Review; the text as UserContent.Text. */
fun reviewJson(review: StoredReview): Map<String, Any?> = mapOf(
    "id" to review.id,
    "book" to review.bookId,
    "user" to review.userId,
    "rating" to review.rating,
    "title" to review.title,
    "content" to review.content?.let { mapOf("kind" to "text", "value" to listOf(mapOf("text" to it))) },
    "reactions" to review.reactions,
    "published" to review.published,
)

/**
 * Whether a text matches the `q` of the call: every word of the query is a word of the text, the
 * last one also as the start of a word while `prefix` is not false. An empty query matches nothing.
 */
private fun Call.matcher(): (String) -> Boolean {
    val words = query("q").orEmpty().lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
    val prefix = query("prefix") != "false"
    return { text ->
        val tokens = text.lowercase().split(Regex("\\W+"))
        words.isNotEmpty() && words.withIndex().all { (i, word) ->
            tokens.any { it == word || (prefix && i == words.lastIndex && it.startsWith(word)) }
        }
    }
}
