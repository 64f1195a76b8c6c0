// Backend stand-in: the endpoints of account settings, admin search, switch user, on the in-memory state.
package stubs.server

fun Routes.accountRoutes() {
}
