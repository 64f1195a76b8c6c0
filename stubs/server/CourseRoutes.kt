// Backend stand-in: the endpoints of courses, schools, course books and students, statistics of classes, on the in-memory state.
package stubs.server

fun Routes.courseRoutes() {
}
