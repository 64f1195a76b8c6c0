// Backend stand-in: the endpoints of feed, feed items, pins, posts, comments, reports (home and feed jobs), on the in-memory state.
// A post is made on a feed ({endpoint}/{id}/feed: a user's own, a classroom's, a school's or a
// reading group's) and seen by whom its privacy lets see it: its author, the feed's members, and
// for a user's post the audience of its value (FRIENDS, EVERYBODY). The main feed holds what the
// viewer sees of their own posts, of the people they follow or befriended and of their feeds.
package stubs.server

class StoredFeedItem(
    val id: String,
    val userId: String,
    val endpoint: String,
    val targetId: String,
    var content: Map<String, Any?>,
    var privacy: String,
    val created: Double,
)

class StoredComment(val id: String, val itemId: String, val userId: String, var content: Map<String, Any?>, val created: Double)

/** A report of content: what was reported ("activities/ID", "reviews/ID/...") by whom and why. */
class StoredReport(val target: String, val userId: String, val reason: String, val text: String?)

class FeedStore {
    val items = linkedMapOf<String, StoredFeedItem>()
    val comments = linkedMapOf<String, StoredComment>()
    /** "endpoint/id" of a feed -> its pinned item. */
    val pins = mutableMapOf<String, String>()
    val reports = mutableListOf<StoredReport>()
    var nextId = 1
}

val ServerState.feedStore get() = part { FeedStore() }

private val postTypes = mapOf(
    "users" to "post-user", "courses" to "post-course", "schools" to "post-school", "reading-groups" to "post-reading-group",
)

private val defaultPrivacy = mapOf("courses" to "COURSE", "schools" to "SCHOOL", "reading-groups" to "GROUP")

private val reportReasons = setOf("cyberbullying", "unrelated-content", "inappropriate-link")

private fun now() = System.currentTimeMillis() / 1000.0

/** Whether [userId] belongs to the feed: the user themself, a classroom's students and teachers, a school's or group's members. */
private fun ServerState.memberOf(endpoint: String, id: String, userId: String?): Boolean = userId != null && when (endpoint) {
    "users" -> userId == id
    "courses" -> courseStore.courses[id]?.let { userId in it.teacherIds || userId in membersOf(id) } == true
    "schools" -> userId in membersOf(id)
    "reading-groups" -> groupStore.groups[id]?.let { userId in it.members } == true
    else -> false
}

/** Who may pin, unpin and delete in a feed: the user themself, a classroom's teachers, a group's admins, a school's teachers. */
private fun ServerState.moderates(endpoint: String, id: String, userId: String?): Boolean = userId != null && when (endpoint) {
    "users" -> userId == id
    "courses" -> courseStore.courses[id]?.let { userId in it.teacherIds } == true
    "schools" -> userId in membersOf(id) && users[userId]?.accountType == "TEACHER"
    "reading-groups" -> groupStore.groups[id]?.let { userId in it.admins } == true
    else -> false
}

private fun ServerState.sees(item: StoredFeedItem, viewer: StoredUser?): Boolean = when {
    viewer?.id == item.userId -> true
    item.privacy == "ME" -> false
    item.endpoint == "users" -> canSee(item.userId, viewer, item.privacy)
    item.privacy == "EVERYBODY" -> true
    else -> memberOf(item.endpoint, item.targetId, viewer?.id)
}

/** models.FeedItem; `acl.can` holds what the viewer may do with it. */
private fun feedItemJson(call: Call, item: StoredFeedItem): Map<String, Any?> {
    val viewer = call.user?.id
    val mine = viewer == item.userId
    val acl = linkedMapOf<String, Any?>("value" to item.privacy, "user" to item.userId,
        "can" to mapOf("edit" to mine, "delete" to (mine || call.state.moderates(item.endpoint, item.targetId, viewer))))
    when (item.endpoint) {
        "courses" -> acl += mapOf("type" to "education-course", "course" to item.targetId)
        "schools" -> acl += mapOf("type" to "education-school", "school" to item.targetId)
        "reading-groups" -> acl += mapOf("type" to "reading-group-user", "reading_group" to item.targetId)
        else -> acl["type"] = "user"
    }
    return mapOf(
        "id" to item.id,
        "type" to postTypes[item.endpoint],
        "user" to item.userId,
        "created" to item.created,
        "acl" to acl,
        "content" to item.content,
        "target" to item.targetId,
        "course" to item.targetId.takeIf { item.endpoint == "courses" },
        "school" to item.targetId.takeIf { item.endpoint == "schools" },
        "reading_group" to item.targetId.takeIf { item.endpoint == "reading-groups" },
    )
}

private fun commentJson(call: Call, comment: StoredComment, item: StoredFeedItem): Map<String, Any?> {
    val mine = call.user?.id == comment.userId
    return mapOf(
        "id" to comment.id,
        "activity" to comment.itemId,
        "content" to comment.content,
        "created" to comment.created,
        "user" to comment.userId,
        "acl" to mapOf("type" to "user", "value" to item.privacy, "user" to comment.userId,
            "can" to mapOf("edit" to mine, "delete" to (mine || call.state.moderates(item.endpoint, item.targetId, call.user?.id)))),
    )
}

/** The item of the path, if the caller may see it. */
private fun Call.item(id: String = param("id")): StoredFeedItem =
    state.feedStore.items[id]?.takeIf { state.sees(it, user) } ?: throw ApiError.notFound("Activity")

private fun Call.comment(item: StoredFeedItem): StoredComment =
    state.feedStore.comments[param("commentId")]?.takeIf { it.itemId == item.id } ?: throw ApiError.notFound("Comment")

private fun Call.newest(items: Collection<StoredFeedItem>) =
    page(items.filter { state.sees(it, user) }.sortedByDescending { it.created }.map { feedItemJson(this, it) })

/** Records a report of [target] by the caller: Report {reason, text}. */
private fun Call.report(target: String): Reply {
    val user = requireUser()
    val body = json()
    val reason = body.string("reason")?.takeIf { it in reportReasons } ?: throw ApiError.badRequest("A known reason is required")
    state.feedStore.reports += StoredReport(target, user.id, reason, body.string("text"))
    return Reply.noContent()
}

private val ok = mapOf("status" to 200)

/**
 * A book's feed (FeedType.Book): what its readers made of it that the caller sees, newest first:
 * each review of it (review-creation) and, a reader each, the quotes of its forms they highlighted
 * or annotated (highlights, with their colour and notes).
 */
private fun Call.bookFeed(bookId: String): Reply {
    val forms = state.books.values.filter { it.bookId == bookId }.map { it.formId }.ifEmpty { throw ApiError.notFound("Book") }
    val reviews = state.bookStore.reviews.values.filter { it.bookId == bookId }.map { review ->
        review.published.toDouble() to mapOf("id" to "review-creation-${review.id}", "type" to "review-creation", "user" to review.userId,
            "creator" to review.userId, "created" to review.published, "book" to bookId, "review" to review.id)
    }
    val store = state.annotationStore
    val quoteIds = state.quoteBook.quotes.values.filter { it.formId in forms }.map { it.id }.toSet()
    val highlights = store.highlights.filter { it.quoteId in quoteIds && sees(it.userId, it.audience) }
    val notes = store.annotations.values.filter { it.quoteId in quoteIds && sees(it.userId, it.audience) }
    val marks = highlights.map { Triple(it.userId, it.quoteId, it.at) } + notes.map { Triple(it.userId, it.quoteId, it.created) }
    val readers = marks.groupBy { it.first }.map { (userId, marked) ->
        val last = marked.maxOf { it.third }
        last to mapOf("id" to "highlights-$userId-$bookId", "type" to "highlights", "user" to userId, "created" to last,
            "form" to state.quoteBook.quotes[marked.first().second]?.formId,
            "quotes" to marked.map { it.second }.distinct().map { quoteId ->
                mapOf("quote" to quoteId, "color" to highlights.firstOrNull { it.userId == userId && it.quoteId == quoteId }?.color,
                    "annotations" to notes.filter { it.userId == userId && it.quoteId == quoteId }.map { it.id })
            })
    }
    return page((reviews + readers).sortedByDescending { it.first }.map { it.second })
}

fun Routes.feedRoutes() {
    get("feed") { call ->
        val viewer = call.requireUser()
        val followed = call.state.followingOf(viewer.id) + call.state.friendsOf(viewer.id)
        call.newest(call.state.feedStore.items.values.filter {
            it.userId == viewer.id || it.userId in followed || call.state.memberOf(it.endpoint, it.targetId, viewer.id)
        })
    }

    get("{endpoint}/{id}/feed") { call ->
        val endpoint = call.param("endpoint")
        val id = call.param("id")
        if (endpoint == "books") return@get call.bookFeed(id)
        call.newest(call.state.feedStore.items.values.filter { it.endpoint == endpoint && it.targetId == id })
    }

    // ContentBody {content, created, acl: {value}, reading_group}: a text or voice post.
    post("{endpoint}/{id}/feed") { call ->
        val user = call.requireUser()
        val endpoint = call.param("endpoint")
        val id = call.param("id")
        if (endpoint !in postTypes) throw ApiError.notFound("Feed")
        if (!call.state.memberOf(endpoint, id, user.id)) throw ApiError(403, "Not allowed to post here")
        val body = call.json()
        val privacy = body.getAsJsonObject("acl")?.string("value") ?: defaultPrivacy[endpoint] ?: "EVERYBODY"
        val store = call.state.feedStore
        val item = StoredFeedItem("activity-${store.nextId++}", user.id, endpoint, id, call.content(body), privacy,
            body.get("created")?.takeIf { it.isJsonPrimitive }?.asDouble ?: now())
        store.items[item.id] = item
        if (endpoint == "reading-groups") call.state.contributeToGroup("reading-group $id", user.id)
        Reply.ok(mapOf("id" to item.id, "status" to 200))
    }

    get("{endpoint}/{id}/feed/pin") { call ->
        val itemId = call.state.feedStore.pins["${call.param("endpoint")}/${call.param("id")}"] ?: throw ApiError.notFound("Pin")
        Reply.ok(feedItemJson(call, call.item(itemId)))
    }

    // ActivityIdBody {activity}: one pin a feed; pinning replaces the previous one.
    put("{endpoint}/{id}/feed/pin") { call ->
        val user = call.requireUser()
        val endpoint = call.param("endpoint")
        val id = call.param("id")
        if (!call.state.moderates(endpoint, id, user.id)) throw ApiError(403, "Not allowed to pin here")
        val item = call.item(call.json().string("activity") ?: throw ApiError.badRequest("activity is required"))
        if (item.endpoint != endpoint || item.targetId != id) throw ApiError(406, "The item is not in this feed", field = "activity")
        call.state.feedStore.pins["$endpoint/$id"] = item.id
        Reply.ok(ok)
    }

    delete("{endpoint}/{id}/feed/pin") { call ->
        val user = call.requireUser()
        val endpoint = call.param("endpoint")
        val id = call.param("id")
        if (!call.state.moderates(endpoint, id, user.id)) throw ApiError(403, "Not allowed to unpin here")
        call.state.feedStore.pins.remove("$endpoint/$id") ?: throw ApiError.notFound("Pin")
        Reply.ok(ok)
    }

    get("activities/{id}") { call -> Reply.ok(feedItemJson(call, call.item())) }

    // TextBody {content} (the author edits the text) or PrivacyBody {acl: {value}} (the author re-scopes it).
    put("activities/{id}") { call ->
        val item = call.item()
        if (call.requireUser().id != item.userId) throw ApiError(403, "Not your post")
        val body = call.json()
        when {
            body.has("content") -> item.content = call.content(body)
            body.has("acl") -> item.privacy = body.getAsJsonObject("acl").string("value") ?: throw ApiError.badRequest("acl.value is required")
            else -> throw ApiError.badRequest("content or acl is required")
        }
        Reply.ok(ok)
    }

    delete("activities/{id}") { call ->
        val item = call.item()
        val user = call.requireUser()
        if (user.id != item.userId && !call.state.moderates(item.endpoint, item.targetId, user.id)) throw ApiError(403, "Not allowed to delete")
        val store = call.state.feedStore
        store.items.remove(item.id)
        store.comments.values.removeIf { it.itemId == item.id }
        store.pins.values.removeIf { it == item.id }
        Reply.ok(ok)
    }

    get("activities/{id}/comments") { call ->
        val item = call.item()
        call.page(call.state.feedStore.comments.values.filter { it.itemId == item.id }.map { commentJson(call, it, item) })
    }

    // CreatedTextBody {content, created}: answers CommentResponse {id, content}.
    post("activities/{id}/comments") { call ->
        val item = call.item()
        val user = call.requireUser()
        val body = call.json()
        val store = call.state.feedStore
        val comment = StoredComment("comment-${store.nextId++}", item.id, user.id, call.content(body),
            body.get("created")?.takeIf { it.isJsonPrimitive }?.asDouble ?: now())
        store.comments[comment.id] = comment
        if (item.endpoint == "reading-groups") call.state.contributeToGroup("reading-group ${item.targetId}", user.id)
        Reply.ok(mapOf("id" to comment.id, "content" to comment.content))
    }

    get("activities/{id}/comments/{commentId}") { call ->
        val item = call.item()
        Reply.ok(commentJson(call, call.comment(item), item))
    }

    // TextBody {content}: by the comment's author.
    put("activities/{id}/comments/{commentId}") { call ->
        val comment = call.comment(call.item())
        if (call.requireUser().id != comment.userId) throw ApiError(403, "Not your comment")
        comment.content = call.content(call.json())
        Reply.ok(ok)
    }

    delete("activities/{id}/comments/{commentId}") { call ->
        val item = call.item()
        val comment = call.comment(item)
        val user = call.requireUser()
        if (user.id != comment.userId && !call.state.moderates(item.endpoint, item.targetId, user.id)) throw ApiError(403, "Not allowed to delete")
        call.state.feedStore.comments.remove(comment.id)
        Reply.ok(ok)
    }

    post("activities/{id}/report") { call -> call.report("activities/${call.item().id}") }

    post("activities/{id}/comments/{commentId}/report") { call ->
        val item = call.item()
        call.report("activities/${item.id}/comments/${call.comment(item).id}")
    }

    post("reviews/{id}/report") { call ->
        val review = call.state.bookStore.reviews[call.param("id")] ?: throw ApiError.notFound("Review")
        call.report("reviews/${review.id}")
    }

    post("annotations/{id}/report") { call ->
        val annotation = call.state.annotationStore.annotations[call.param("id")] ?: throw ApiError.notFound("Annotation")
        call.report("annotations/${annotation.id}")
    }

    post("annotations/{id}/replies/{replyId}/report") { call ->
        val reply = call.state.annotationStore.replies[call.param("replyId")]?.takeIf { it.annotationId == call.param("id") }
            ?: throw ApiError.notFound("Reply")
        call.report("annotations/${call.param("id")}/replies/${reply.id}")
    }

    // No endpoint of the stand-in records read-alouds, so their replies can only be reported by id.
    post("readalouds/{readAloudId}/replies/{readAloudReplyId}/report") { call ->
        call.report("readalouds/${call.param("readAloudId")}/replies/${call.param("readAloudReplyId")}")
    }
}
