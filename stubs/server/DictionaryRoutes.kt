// Backend stand-in: the endpoints of dictionary entries, translations, dictionary bookmarks, on the in-memory state.
package stubs.server

fun Routes.dictionaryRoutes() {
}
