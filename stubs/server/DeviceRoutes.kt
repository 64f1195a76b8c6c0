// Backend stand-in: the endpoints of device token, analytics events, on the in-memory state, and the
// server's answers to an outdated client (412 missing-features, the X-Garvira-Deprecated header).
package stubs.server

/** The push devices of each user: token -> device name. */
class DeviceStore {
    val devices = linkedMapOf<String, MutableMap<String, String>>()
    /** The names of the analytics events (models.EvenfallEvent) as they arrive. */
    val events = mutableListOf<String>()
}

val ServerState.deviceStore get() = part { DeviceStore() }

/** HTTPUser.DeviceToken {"device": {"name", "token"}} on PUT users/{id} (StatsRoutes' route reads the body's kind). */
fun Call.updateDevice(user: StoredUser): Reply {
    val device = json().getAsJsonObject("device")
    val token = device.string("token") ?: throw ApiError.badRequest("token is required")
    state.deviceStore.devices.getOrPut(user.id) { linkedMapOf() }[token] = device.string("name").orEmpty()
    return Reply.ok(mapOf("status" to 200))
}

fun Routes.deviceRoutes() {
    post("evenfall") { call ->
        call.state.deviceStore.events += call.json().string("event") ?: throw ApiError.badRequest("event is required")
        Reply.noContent()
    }
}

/**
 * What the server asks of the client, unset unless a test sets it: API features every request must
 * announce in X-Garvira-Features (else 412 missing-features), and the time (seconds) from which this
 * client version is deprecated (sent back in X-Garvira-Deprecated).
 */
class ClientPolicy { var requiredFeatures = emptySet<String>(); var deprecatedAt: Double? = null }

val ServerState.clientPolicy get() = part { ClientPolicy() }

/** The 412 for a client lacking a required feature, or null. */
fun ServerState.checkClient(headers: Map<String, String>): Reply? {
    val missing = clientPolicy.requiredFeatures - headers["x-garvira-features"].orEmpty().split(',').toSet()
    return if (missing.isEmpty()) null
    else Reply(412, ApiError(412, "Update the app to use ${missing.joinToString()}", "missing-features").json())
}
