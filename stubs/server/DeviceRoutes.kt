// Backend stand-in: the endpoints of device token, analytics events, on the in-memory state.
package stubs.server

/** The push devices of each user: token -> device name. */
class DeviceStore { val devices = linkedMapOf<String, MutableMap<String, String>>() }

val ServerState.deviceStore get() = part { DeviceStore() }

/** HTTPUser.DeviceToken {"device": {"name", "token"}} on PUT users/{id} (StatsRoutes' route reads the body's kind). */
fun Call.updateDevice(user: StoredUser): Reply {
    val device = json().getAsJsonObject("device")
    val token = device.string("token") ?: throw ApiError.badRequest("token is required")
    state.deviceStore.devices.getOrPut(user.id) { linkedMapOf() }[token] = device.string("name").orEmpty()
    return Reply.ok(mapOf("status" to 200))
}

fun Routes.deviceRoutes() {
}
