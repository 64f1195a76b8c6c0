// Backend stand-in: the endpoints of segmentation, assets, pings, reading contexts, sentence search (reader jobs), on the in-memory state.
package stubs.server

fun Routes.readerRoutes() {
}
