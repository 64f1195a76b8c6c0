// Backend stand-in: the endpoints of profiles, follows, friends, privacy, avatars, on the in-memory state.
package stubs.server

fun Routes.profileRoutes() {
}
