// Backend stand-in: the endpoints of feed, feed items, pins, posts, comments, reports (home and feed jobs), on the in-memory state.
package stubs.server

fun Routes.feedRoutes() {
}
