// Backend stand-in: the endpoints of device token, analytics events, on the in-memory state.
package stubs.server

fun Routes.deviceRoutes() {
}
