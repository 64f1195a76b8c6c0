// Backend stand-in: the endpoints of quotes, highlights, annotations, replies, reactions, bookmarks, watch stream, on the in-memory state.
package stubs.server

fun Routes.annotationRoutes() {
}
