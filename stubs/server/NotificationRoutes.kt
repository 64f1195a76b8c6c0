// Backend stand-in: the endpoints of notifications and pending invitations, on the in-memory state.
package stubs.server

fun Routes.notificationRoutes() {
}
