// Backend stand-in: the endpoints of reading statistics and objectives, on the in-memory state.
package stubs.server

fun Routes.statsRoutes() {
}
