// Backend stand-in: the endpoints of notifications and pending invitations, on the in-memory state.
// Other endpoints call notify() when a user follows, befriends, invites or mentions another, and
// invite() for what the receiver answers (friend requests, reading-group invitations, join requests).
package stubs.server

const val FRIEND_REQUEST = "friend request"
const val GROUP_INVITATION = "invite user to reading group"

/** What a user is told: models.Notification, [fields] under their JSON names. */
class StoredNotification(val id: String, val userId: String, val type: String, val created: Double, val fields: Map<String, Any?>) {
    var read = false
}

/**
 * A pending request that its receiver [to] accepts or declines (models.Request): [from] is the
 * requester or inviter, [fields] the group, course or school it is about; accepting runs [onAccept].
 */
class Invitation(
    val token: String,
    val type: String,
    val from: String,
    val to: String,
    val created: Double,
    val fields: Map<String, String>,
    val onAccept: (ServerState) -> Unit,
)

class NotificationStore {
    val notifications = mutableListOf<StoredNotification>()
    val invitations = linkedMapOf<String, Invitation>()
}

val ServerState.notificationStore get() = part { NotificationStore() }
val ServerState.invitations get() = notificationStore.invitations

private fun nowSeconds() = System.currentTimeMillis() / 1000.0

/** Tells [userId] of something another user did (type as models.Notification.Kind names it). */
fun ServerState.notify(userId: String, type: String, vararg fields: Pair<String, Any?>): StoredNotification {
    val store = notificationStore
    return StoredNotification("notification-${store.notifications.size + 1}", userId, type, nowSeconds(), fields.toMap())
        .also { store.notifications += it }
}

fun ServerState.invite(type: String, from: String, to: String, vararg fields: Pair<String, String>, onAccept: (ServerState) -> Unit): Invitation {
    val invitation = Invitation("invitation-${java.util.UUID.randomUUID()}", type, from, to, nowSeconds(), fields.toMap(), onAccept)
    invitations[invitation.token] = invitation
    return invitation
}

/** A reading-group invitation from [inviterId] to [userId], with its notification; accepting runs [onAccept] (joining). */
fun ServerState.inviteToGroup(groupId: String, inviterId: String, userId: String, onAccept: (ServerState) -> Unit): Invitation =
    invite(GROUP_INVITATION, inviterId, userId, "reading_group" to groupId, onAccept = onAccept).also {
        notify(userId, "reading-group-invitation", "inviter" to inviterId, "reading_group" to groupId, "token" to it.token)
    }

fun ServerState.notificationsOf(userId: String, before: Double): List<StoredNotification> =
    notificationStore.notifications.filter { it.userId == userId && it.created <= before }.sortedByDescending { it.created }

fun Routes.notificationRoutes() {
    // Newest first; X-Garvira-Count is the number of unread ones (the client marks that many rows).
    get("users/{id}/notifications") { call ->
        val list = call.state.notificationsOf(call.self().id, call.before())
        val limit = call.query("limit")?.toIntOrNull() ?: list.size
        Reply(200, list.take(limit).map { notificationJson(it) }, mapOf(COUNT_HEADER to "eq ${list.count { !it.read }}"))
    }

    head("users/{id}/notifications") { call ->
        val unread = call.state.notificationsOf(call.self().id, call.before()).count { !it.read }
        Reply(200, headers = mapOf(COUNT_HEADER to "eq $unread"))
    }

    put("users/{id}/notifications/read") { call ->
        val user = call.self()
        val before = call.json().get("before")?.asDouble ?: throw ApiError.badRequest("before is required")
        call.state.notificationsOf(user.id, before).forEach { it.read = true }
        Reply.ok(emptyMap<String, Any>())
    }

    // What the signed-in user has to answer.
    get("invitations") { call ->
        val user = call.requireUser()
        call.page(call.state.invitations.values.filter { it.to == user.id }.map { invitationJson(call, it) })
    }

    post("invitations/{token}") { call ->
        val user = call.requireUser()
        val invitation = call.invitation()
        if (invitation.to != user.id) throw ApiError(403, "Only its receiver can accept an invitation")
        call.state.invitations.remove(invitation.token)
        invitation.onAccept(call.state)
        Reply.ok(emptyMap<String, Any>())
    }

    // Declined by its receiver or cancelled by its sender.
    delete("invitations/{token}") { call ->
        val user = call.requireUser()
        val invitation = call.invitation()
        if (user.id != invitation.to && user.id != invitation.from) throw ApiError(403, "Not your invitation")
        call.state.invitations.remove(invitation.token)
        Reply.ok(emptyMap<String, Any>())
    }
}

private fun Call.self(): StoredUser {
    val user = requireUser()
    if (user.id != param("id")) throw ApiError(403, "Only the user themself can do this")
    return user
}

private fun Call.before(): Double = query("before")?.toDoubleOrNull() ?: Double.MAX_VALUE

private fun Call.invitation(): Invitation = state.invitations[param("token")] ?: throw ApiError.notFound("Invitation")

private fun notificationJson(notification: StoredNotification): Map<String, Any?> = linkedMapOf<String, Any?>(
    "id" to notification.id,
    "type" to notification.type,
    "user" to notification.userId,
    "created" to notification.created,
) + notification.fields

/** models.Request: a friend request names its requester and receiver, an invitation its inviter and invitee. */
fun invitationJson(call: Call, invitation: Invitation): Map<String, Any?> {
    val (fromRole, toRole) = if (invitation.type == GROUP_INVITATION) "inviter" to "invitee" else "requester" to "receiver"
    return linkedMapOf<String, Any?>(
        "token" to invitation.token,
        "created" to invitation.created,
        "type" to invitation.type,
        fromRole to call.state.users[invitation.from]?.let { fullUserJson(call, it) },
        toRole to call.state.users[invitation.to]?.let { fullUserJson(call, it) },
    ) + invitation.fields
}
