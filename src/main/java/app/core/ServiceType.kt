/*
 * Maps each service type to a fixed integer code: DEFAULT is 0 and the others are 1 to 3.
 */
package app.core

enum class ServiceType {
    ASSETS_SERVICE, AUDIO_BOOK_SERVICE, END_BOOK, DEFAULT;

    fun getCode(): Int {
        return when (this) {
            ASSETS_SERVICE -> 1
            AUDIO_BOOK_SERVICE -> 2
            END_BOOK -> 3
            DEFAULT -> 0
        }
    }
}
