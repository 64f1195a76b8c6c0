// Backend stand-in: the endpoints of profiles, follows, friends, privacy, avatars, on the in-memory state.
// Friend requests are invitations (NotificationRoutes.kt answers, accepts and deletes them); a
// follow, a friend request and its acceptance notify the other user.
package stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** The social graph, profiles, list privacy and uploaded pictures of the accounts. */
class SocialStore {
    /** User id -> ids of the users they follow. */
    val following = mutableMapOf<String, LinkedHashSet<String>>()
    /** User id -> ids of their friends (kept on both sides). */
    val friends = mutableMapOf<String, LinkedHashSet<String>>()
    /** User id -> profile fields as the client writes them: name -> {"privacy", "value"}. */
    val profiles = mutableMapOf<String, JsonObject>()
    /** User id -> privacy of their friends list and of their following list (PrivacyValue names). */
    val friendsPrivacy = mutableMapOf<String, String>()
    val followingPrivacy = mutableMapOf<String, String>()
    /** Class (course) id -> its members, for the classmates list; the course endpoints record them. */
    val classes = mutableMapOf<String, LinkedHashSet<String>>()
    /** User id -> path of their picture and of their cover under images/users/. */
    val images = mutableMapOf<String, String>()
    val covers = mutableMapOf<String, String>()
    /** Uploaded pictures by their path under images/users/. */
    val uploads = mutableMapOf<String, ByteArray>()
}

val ServerState.social get() = part { SocialStore() }

private val profileFields = setOf("biography", "favorite_emoji", "favorite_author", "favorite_form", "pinned_forms")

fun ServerState.followingOf(userId: String): Set<String> = social.following[userId].orEmpty()
fun ServerState.followersOf(userId: String): List<String> = users.keys.filter { userId in followingOf(it) }
fun ServerState.friendsOf(userId: String): Set<String> = social.friends[userId].orEmpty()
fun ServerState.classmatesOf(userId: String): List<String> =
    social.classes.values.filter { userId in it }.flatten().distinct() - userId

fun ServerState.follow(userId: String, followedId: String) {
    if (userId == followedId) throw ApiError.badRequest("A user can't follow themself")
    if (followedId !in users) throw ApiError.notFound("User")
    if (social.following.getOrPut(userId) { linkedSetOf() }.add(followedId)) {
        notify(followedId, "following", "follower" to userId)
    }
}

fun ServerState.unfollow(userId: String, followedId: String) {
    social.following[userId]?.remove(followedId)
}

/** A friend request from [userId] to [friendId]: an invitation [friendId] answers. */
fun ServerState.requestFriend(userId: String, friendId: String): Invitation {
    if (userId == friendId) throw ApiError.badRequest("A user can't befriend themself")
    if (friendId !in users) throw ApiError.notFound("User")
    if (friendId in friendsOf(userId)) throw ApiError(409, "Already friends")
    pendingFriendRequest(userId, friendId)?.let { return it }
    val invitation = invite(FRIEND_REQUEST, from = userId, to = friendId) { state ->
        state.befriend(userId, friendId)
        state.notify(userId, "friend-request-acceptance", "accepter" to friendId)
    }
    notify(friendId, "friend-request", "requester" to userId, "token" to invitation.token)
    return invitation
}

fun ServerState.pendingFriendRequest(from: String, to: String): Invitation? =
    invitations.values.firstOrNull { it.type == FRIEND_REQUEST && it.from == from && it.to == to }

fun ServerState.befriend(userId: String, friendId: String) {
    social.friends.getOrPut(userId) { linkedSetOf() }.add(friendId)
    social.friends.getOrPut(friendId) { linkedSetOf() }.add(userId)
}

fun ServerState.unfriend(userId: String, friendId: String) {
    social.friends[userId]?.remove(friendId)
    social.friends[friendId]?.remove(userId)
}

/** Whether [viewer] may see what [owner] shares with [privacy] (ME, FRIENDS, anything else: everybody). */
fun ServerState.canSee(owner: String, viewer: StoredUser?, privacy: String?): Boolean = when {
    viewer?.id == owner -> true
    privacy == "ME" -> false
    privacy == "FRIENDS" -> viewer != null && viewer.id in friendsOf(owner)
    else -> true
}

/**
 * The social part of models.User: counts, list privacy, pictures, what the viewer may do, and the
 * viewer's relation to the user (`_me`: whether the viewer follows them, is followed, is a friend,
 * and the tokens of a friend request either way).
 */
fun ServerState.socialJson(user: StoredUser, viewer: StoredUser?, baseUrl: String): Map<String, Any?> {
    val friendsPrivacy = social.friendsPrivacy[user.id] ?: "EVERYBODY"
    val followingPrivacy = social.followingPrivacy[user.id] ?: "EVERYBODY"
    // The count of a list the viewer may not see is left out.
    val json = linkedMapOf<String, Any?>(
        "image" to social.images[user.id]?.let { "${baseUrl}images/users/$it" },
        "cover" to social.covers[user.id]?.let { "${baseUrl}images/users/$it" },
        "friendsCount" to friendsOf(user.id).size.takeIf { canSee(user.id, viewer, friendsPrivacy) },
        "followersCount" to followersOf(user.id).size,
        "followingCount" to followingOf(user.id).size.takeIf { canSee(user.id, viewer, followingPrivacy) },
        "friendsPrivacy" to friendsPrivacy,
        "followingPrivacy" to followingPrivacy,
        "can" to mapOf("edit" to (viewer?.id == user.id), "post" to (viewer?.id == user.id)),
    )
    if (viewer != null && viewer.id != user.id) {
        json["_me"] = mapOf(
            "follower" to (user.id in followingOf(viewer.id)),
            "followee" to (viewer.id in followingOf(user.id)),
            "friend" to mapOf(
                "is" to (user.id in friendsOf(viewer.id)),
                "requested" to pendingFriendRequest(viewer.id, user.id)?.token,
                "received" to pendingFriendRequest(user.id, viewer.id)?.token,
            ),
        )
    }
    return json
}

fun Routes.profileRoutes() {
    get("users/{id}/profile") { call ->
        val owner = call.userParam()
        val fields = call.state.social.profiles[owner.id] ?: JsonObject()
        Reply.ok(fields.entrySet()
            .filter { (_, value) -> call.state.canSee(owner.id, call.user, value.asJsonObject.string("privacy")) }
            .associate { (name, value) -> name to value })
    }

    // Each field is {"privacy", "value"}, or null to remove it.
    put("users/{id}/profile") { call ->
        val user = call.requireSelf()
        val body = call.json()
        val fields = call.state.social.profiles.getOrPut(user.id) { JsonObject() }
        body.entrySet().forEach { (name, value) ->
            if (name !in profileFields) throw ApiError.badRequest("Unknown profile field $name")
            if (value.isJsonNull) fields.remove(name) else fields.add(name, value.privacyContainer(name))
        }
        Reply.ok(fields)
    }

    put("users/{id}/image") { call -> call.upload(call.state.social.images, "image") }
    put("users/{id}/cover") { call -> call.upload(call.state.social.covers, "cover") }

    get("images/users/{name}") { call ->
        val bytes = call.state.social.uploads[call.param("name")] ?: throw ApiError.notFound("Image")
        Reply.bytes(bytes, "image/jpeg")
    }

    post("users/{id}/following/{friendId}") { call ->
        call.state.follow(call.requireSelf().id, call.param("friendId"))
        Reply.ok(emptyMap<String, Any>())
    }

    delete("users/{id}/following/{friendId}") { call ->
        call.state.unfollow(call.requireSelf().id, call.param("friendId"))
        Reply.ok(emptyMap<String, Any>())
    }

    post("users/{id}/friends/{friendId}") { call ->
        val invitation = call.state.requestFriend(call.requireSelf().id, call.param("friendId"))
        Reply.ok(mapOf("token" to invitation.token))
    }

    delete("users/{id}/friends/{friendId}") { call ->
        call.state.unfriend(call.requireSelf().id, call.param("friendId"))
        Reply.ok(emptyMap<String, Any>())
    }

    get("users/{id}/friends") { call ->
        val owner = call.userParam()
        val privacy = call.state.social.friendsPrivacy[owner.id] ?: "EVERYBODY"
        call.privateList(owner, privacy, call.state.friendsOf(owner.id))
    }

    // The followers list carries the privacy of the friends list (FetchFriendsPrivacy reads it here).
    get("users/{id}/followers") { call ->
        val owner = call.userParam()
        call.privateList(owner, call.state.social.friendsPrivacy[owner.id] ?: "EVERYBODY", call.state.followersOf(owner.id), restrict = false)
    }

    get("users/{id}/following") { call ->
        val owner = call.userParam()
        val privacy = call.state.social.followingPrivacy[owner.id] ?: "EVERYBODY"
        call.privateList(owner, privacy, call.state.followingOf(owner.id))
    }

    put("users/{id}/friends") { call -> call.updatePrivacy(call.state.social.friendsPrivacy) }
    put("users/{id}/following") { call -> call.updatePrivacy(call.state.social.followingPrivacy) }

    // The friend requests the user has received.
    get("users/{id}/friends/requests") { call ->
        val user = call.requireSelf()
        call.page(call.state.invitations.values.filter { it.type == FRIEND_REQUEST && it.to == user.id }
            .map { invitationJson(call, it) })
    }

    get("users/{id}/classmates") { call ->
        val owner = call.userParam()
        call.page(call.state.classmatesOf(owner.id).mapNotNull(call.state.users::get).map { nestedUser(call, it) })
    }
}

private fun JsonElement.privacyContainer(name: String): JsonObject {
    val container = takeIf { it.isJsonObject }?.asJsonObject
        ?: throw ApiError.badRequest("$name must be an object with privacy and value")
    if (!container.has("value")) throw ApiError.badRequest("$name needs a value")
    if (!container.has("privacy")) container.addProperty("privacy", "ME")
    return container
}

private fun Call.userParam(): StoredUser = state.users[param("id")] ?: throw ApiError.notFound("User")

/** The signed-in user, who must be the user of the path. */
private fun Call.requireSelf(): StoredUser {
    val user = requireUser()
    if (user.id != param("id")) throw ApiError(403, "Only the user themself can do this")
    return user
}

fun nestedUser(call: Call, user: StoredUser) = mapOf("user" to fullUserJson(call, user))

/** models.User as GET users/{id} answers it. */
fun fullUserJson(call: Call, user: StoredUser): Map<String, Any?> =
    userJson(user, call.user) + call.state.socialJson(user, call.user, call.baseUrl) + call.state.readingObjectivesJson(user.id) +
        call.state.purchaseUserJson(user, call.user)

/** A user list behind the owner's privacy: 403 for a viewer it hides from (unless [restrict] is off). */
private fun Call.privateList(owner: StoredUser, privacy: String, ids: Collection<String>, restrict: Boolean = true): Reply {
    if (restrict && !state.canSee(owner.id, user, privacy)) throw ApiError(403, "This list is private")
    val reply = page(ids.mapNotNull(state.users::get).map { nestedUser(this, it) })
    return Reply(reply.status, reply.body, reply.headers + ("X-Garvira-Privacy" to privacy))
}

private fun Call.updatePrivacy(privacies: MutableMap<String, String>): Reply {
    val user = requireSelf()
    val value = json().string("privacyValue") ?: throw ApiError.badRequest("privacyValue is required")
    if (value !in setOf("ME", "FRIENDS", "EVERYBODY")) throw ApiError(406, "Invalid privacy", "invalid", "privacyValue")
    privacies[user.id] = value
    return Reply.noContent()
}

private fun Call.upload(paths: MutableMap<String, String>, kind: String): Reply {
    val user = requireSelf()
    val bytes = bodyBytes.takeIf { it.isNotEmpty() } ?: throw ApiError.badRequest("An image is required")
    val name = "${user.id}-$kind-${state.social.uploads.size + 1}.jpg"
    state.social.uploads[name] = bytes
    paths[user.id] = name
    return Reply.ok(mapOf(kind to "${baseUrl}images/users/$name"))
}
