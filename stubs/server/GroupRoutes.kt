// Backend stand-in: the endpoints of reading groups, members, invitations, group books, on the in-memory state.
// Invitations and join requests are pending requests of NotificationRoutes (invite()): accepting one
// (POST invitations/{token}) adds the member. Leaderboards: pages read are the reader pings sent in
// the group's reading context; contributions the highlights, notes, replies and reactions posted to it.
package stubs.server

const val GROUP_REQUEST = "request invite to reading group"

class StoredGroup(val id: String, var name: String, val owner: String) {
    var public = true
    val admins = mutableListOf(owner)
    val members = mutableListOf(owner)
    val forms = mutableListOf<String>()
    var image: String? = null
    var cover: String? = null
    val slug get() = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
}

class GroupStore {
    val groups = linkedMapOf<String, StoredGroup>()
    /** Uploaded cover and image bytes by their name under images/reading-groups/. */
    val uploads = mutableMapOf<String, ByteArray>()
}

val ServerState.groupStore get() = part { GroupStore() }

fun Routes.groupRoutes() {
    get("users/{id}/reading-groups") { call ->
        val userId = call.param("id")
        Reply.ok(call.state.groupStore.groups.values.filter { userId in it.members }.map { groupJson(call, it) })
    }

    get("users/{id}/reading-groups/invitations") { call ->
        val user = call.requireUser()
        if (user.id != call.param("id")) throw ApiError(403, "Only the user themself can do this")
        Reply.ok(call.state.invitations.values.filter { it.type == GROUP_INVITATION && it.to == user.id }.map { invitationJson(call, it) })
    }

    post("reading-groups") { call ->
        val user = call.requireUser()
        val name = call.groupName()
        val group = StoredGroup("group-${call.state.groupStore.groups.size + 1}", name, user.id)
        call.state.groupStore.groups[group.id] = group
        call.state.searchables.groups[group.id] = groupJson(call, group)
        Reply.ok(groupJson(call, group))
    }

    get("reading-groups/{id}") { call -> Reply.ok(groupJson(call, call.group())) }

    // Body: the fields that change, "name" or "private".
    put("reading-groups/{id}") { call ->
        val group = call.adminGroup()
        val body = call.json()
        if (body.has("name")) group.name = call.groupName()
        body.get("private")?.let { group.public = !it.asBoolean }
        call.state.searchables.groups[group.id] = groupJson(call, group)
        Reply.ok(groupJson(call, group))
    }

    put("reading-groups/{id}/image") { call -> call.upload { group, url -> group.image = url } }
    put("reading-groups/{id}/cover") { call -> call.upload { group, url -> group.cover = url } }

    get("images/reading-groups/{name}") { call ->
        Reply.bytes(call.state.groupStore.uploads[call.param("name")] ?: throw ApiError.notFound("Image"), "image/jpeg")
    }

    // Pages read in the group's reading context: one page per distinct place a member's pings reached.
    get("reading-groups/{id}/leaderboard/pages-read") { call ->
        val group = call.group()
        val context = "reading-group ${group.id}"
        val pages = call.state.readerStore.pings.filter { it.readingContext == context && it.userId in group.members }
            .groupBy { it.userId }
            .mapValues { (_, pings) -> pings.map { listOf(it.formId, it.sentenceId, it.assetId, it.position) }.distinct().size }
        Reply.ok(pages.entries.sortedByDescending { it.value }.map { mapOf("user" to it.key, "pages_read" to it.value) })
    }

    get("reading-groups/{id}/leaderboard/contributions") { call ->
        val group = call.group()
        val store = call.state.annotationStore
        val authors = store.highlights.filter { group.id in it.audience.groups }.map { it.userId } +
            (store.annotations.values + store.replies.values).filter { group.id in it.audience.groups }.map { it.userId } +
            store.reactions.filter { group.id in it.audience.groups }.map { it.userId }
        Reply.ok(authors.filter { it in group.members }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .map { mapOf("user" to it.key, "contributions" to it.value) })
    }

    // A request to join, answered by the group's owner: accepting it adds the member.
    post("reading-groups/{groupId}/users/{userId}") { call ->
        val user = call.requireUser()
        val group = call.group(call.param("groupId"))
        if (user.id != call.param("userId")) throw ApiError(403, "Only the user themself can ask to join")
        if (user.id in group.members) throw ApiError(409, "Already a member")
        val request = call.state.pending(GROUP_REQUEST, group.id) { it.from == user.id }
            ?: call.state.invite(GROUP_REQUEST, user.id, group.owner, "reading_group" to group.id) {
                if (user.id !in group.members) group.members += user.id
            }.also { call.state.notify(group.owner, "reading-group-join-request", "requester" to user.id, "reading_group" to group.id, "token" to it.token) }
        Reply.ok(mapOf("token" to request.token))
    }

    get("reading-groups/{id}/users") { call ->
        val group = call.group()
        call.page(group.members.mapNotNull(call.state.users::get).map { nestedUser(call, it) })
    }

    // Invites each user who is neither a member nor invited yet; joining happens when they accept.
    post("reading-groups/{id}/users") { call ->
        val user = call.requireUser()
        val group = call.group()
        if (user.id !in group.members) throw ApiError(403, "Only members can invite")
        val ids = call.json().getAsJsonArray("users")?.map { it.asString } ?: throw ApiError.badRequest("users is required")
        ids.filter { it !in group.members && call.state.pending(GROUP_INVITATION, group.id) { i -> i.to == it } == null }
            .forEach { userId ->
                call.state.users[userId] ?: throw ApiError.notFound("User")
                call.state.inviteToGroup(group.id, user.id, userId) { if (userId !in group.members) group.members += userId }
            }
        Reply.ok(emptyMap<String, Any>())
    }

    // An admin removes a member, or a member leaves; the owner stays.
    delete("reading-groups/{groupId}/users/{userId}") { call ->
        val user = call.requireUser()
        val group = call.group(call.param("groupId"))
        val userId = call.param("userId")
        if (user.id != userId && user.id !in group.admins) throw ApiError(403, "Only an admin can remove a member")
        if (userId == group.owner) throw ApiError(403, "The owner can't leave the group")
        if (!group.members.remove(userId)) throw ApiError.notFound("Member")
        group.admins.remove(userId)
        Reply.ok(emptyMap<String, Any>())
    }

    get("reading-groups/{id}/invitations") { call ->
        val group = call.adminGroup()
        call.page(call.state.invitations.values.filter { it.type == GROUP_INVITATION && it.fields["reading_group"] == group.id }
            .map { invitationJson(call, it) })
    }

    get("reading-groups/{id}/requests") { call ->
        val group = call.adminGroup()
        call.page(call.state.invitations.values.filter { it.type == GROUP_REQUEST && it.fields["reading_group"] == group.id }
            .map { invitationJson(call, it) })
    }

    patch("reading-groups/{id}/forms") { call ->
        val group = call.adminGroup()
        val formId = call.query("form")?.takeIf { it in call.state.books } ?: throw ApiError.notFound("Form")
        if (formId !in group.forms) group.forms += formId
        call.state.searchables.groups[group.id] = groupJson(call, group)
        Reply.ok(emptyMap<String, Any>())
    }

    delete("reading-groups/{id}/forms") { call ->
        val group = call.adminGroup()
        if (!group.forms.remove(call.query("form"))) throw ApiError.notFound("Form")
        call.state.searchables.groups[group.id] = groupJson(call, group)
        Reply.ok(emptyMap<String, Any>())
    }
}

/** models.Group as the viewer sees it: `_me` holds their membership and pending tokens, `can` their rights. */
private fun groupJson(call: Call, group: StoredGroup): Map<String, Any?> {
    val viewer = call.user?.id
    fun token(type: String, match: (Invitation) -> Boolean) = call.state.pending(type, group.id, match)?.token
    return mapOf(
        "id" to group.id,
        "slug" to group.slug,
        "name" to group.name,
        "forms" to group.forms.toList(),
        "admins" to group.admins.toList(),
        "image" to group.image,
        "cover" to group.cover,
        "owner" to group.owner,
        "creator" to group.owner,
        "public" to group.public,
        "_me" to mapOf(
            "member" to (viewer in group.members),
            "request" to viewer?.let { token(GROUP_REQUEST) { it.from == viewer } },
            "invitation" to viewer?.let { token(GROUP_INVITATION) { it.to == viewer } },
        ),
        "can" to mapOf("post" to (viewer in group.members), "edit" to (viewer in group.admins), "delete" to (viewer == group.owner)),
    )
}

private fun ServerState.pending(type: String, groupId: String, match: (Invitation) -> Boolean) =
    invitations.values.firstOrNull { it.type == type && it.fields["reading_group"] == groupId && match(it) }

private fun Call.group(id: String = param("id")) = state.groupStore.groups[id] ?: throw ApiError.notFound("Reading group")

private fun Call.adminGroup(): StoredGroup {
    val user = requireUser()
    return group().also { if (user.id !in it.admins) throw ApiError(403, "Only an admin can do this") }
}

/** A group name is required, and two groups can't share one (406, which the app reads as taken). */
private fun Call.groupName(): String {
    val name = json().string("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError.badRequest("name is required")
    if (state.groupStore.groups.values.any { it.name.equals(name, true) && it.id != params["id"] }) {
        throw ApiError(406, "A group with this name already exists", "taken", "name")
    }
    return name
}

private fun Call.upload(set: (StoredGroup, String) -> Unit): Reply {
    val group = adminGroup()
    val bytes = bodyBytes.takeIf { it.isNotEmpty() } ?: throw ApiError.badRequest("An image is required")
    val uploads = state.groupStore.uploads
    val name = "${group.id}-${uploads.size + 1}.jpg"
    uploads[name] = bytes
    set(group, "${baseUrl}images/reading-groups/$name")
    return Reply.ok(emptyMap<String, Any>())
}
