// Backend stand-in: the endpoints of shelves, shelving, form search, uploads, downloads (library jobs), on the in-memory state.
package stubs.server

fun Routes.libraryRoutes() {
}
