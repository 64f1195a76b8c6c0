/*
 * Enumerates three filter interactions, each mapped to a readable label for reporting.
 */
package analytics

public enum class FilterAction {
  REMOVE_TAG,

  CLICK_FILTER,

  REMOVE_ALL;

  internal val label get() = when (this) {
    REMOVE_TAG -> "Remove Tag"
    CLICK_FILTER -> "Click Filter"
    REMOVE_ALL -> "Remove All"
  }
}
