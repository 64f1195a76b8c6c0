// Backend stand-in: the endpoints of reading groups, members, invitations, group books, on the in-memory state.
package stubs.server

fun Routes.groupRoutes() {
}
