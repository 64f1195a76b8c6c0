/*
 * Lists store item kinds, each mapped to a capitalized label.
 */
package analytics

enum class StoreItemType {
    BOOK,
    SHELF,
    STORE;

    val label: String
        get() = when (this) {
            BOOK -> "Book"
            SHELF -> "Shelf"
            STORE -> "Store"
        }
}
