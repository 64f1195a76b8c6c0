// Backend stand-in: the endpoints of audio upload, read-alouds and replies, audio positions, on the in-memory state.
package stubs.server

fun Routes.audioRoutes() {
}
