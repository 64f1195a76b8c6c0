// Backend stand-in: the endpoints of book page, reviews, readers, recommendations, authors, form requests, search, on the in-memory state.
package stubs.server

fun Routes.bookRoutes() {
}
