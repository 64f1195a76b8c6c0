package app.core

/**
 * The app's idling resource, as AppComponent names it.
 */
typealias AppIdlingResource = TestIdlingResource
