/*
 * Keeps an immutable back and forward history of reader positions. push records a new position,
 * and getBackward and getForward step through the history, returning null when there is nowhere to
 * go. Each call returns a new stack and leaves the old one unchanged, so callers must keep the
 * result.
 */
package com.garvira.android.models

/**
 * On the fifth unsympathetic push in a row (counter already 4, and 4 + 1 >= 5), push discards all
 * history.
 */
private const val UNSYMPATHETIC_THRESHOLD = 5

/**
 * Only these four sources clear forward history and send the previous position to the back list;
 * every other source adds to the unsympathetic counter.
 */
private fun ReaderPosition.Source.isNavigationSympathetic() =
    when (this) {
        ReaderPosition.Source.Search,
        ReaderPosition.Source.Navigation,
        ReaderPosition.Source.Quote,
        ReaderPosition.Source.Progress,
        -> true
        else -> false
    }

data class NavigationStack(
    val backwardPositions: List<ReaderPosition> = emptyList(),
    val currentPosition: ReaderPosition? = null,
    val forwardPositions: List<ReaderPosition> = emptyList(),
    val unsympatheticCounter: Int = 0,
) {
    fun push(position: ReaderPosition): NavigationStack {
        // Both positions are given the Navigation source before comparison, so a push that differs
        // only in source leaves the stack unchanged.
        if (position.withSource(ReaderPosition.Source.Navigation) == currentPosition?.withSource(ReaderPosition.Source.Navigation)) {
            return this
        }

        if (!position.source.isNavigationSympathetic() &&
            unsympatheticCounter + 1 >= UNSYMPATHETIC_THRESHOLD
        ) {
            // The reset stack keeps only the new position, with empty lists and the counter at 0.
            return NavigationStack(
                currentPosition = position,
            )
        }

        // The old current enters the back list only when it exists and the new position is
        // sympathetic, so an unsympathetic push overwrites current without adding history.
        val newBackwardPositions =
            if (currentPosition == null ||
                !position.source.isNavigationSympathetic() ||
                !currentPosition.source.isNavigationSympathetic() &&
                !position.source.isNavigationSympathetic()
            ) {
                backwardPositions
            } else {
                backwardPositions.toMutableList().apply {
                    add(currentPosition)
                }
            }
        val newForwardPositions =
            if (position.source.isNavigationSympathetic()) {
                emptyList()
            } else {
                forwardPositions
            }
        // Sympathetic pushes reset the counter, so only unbroken runs of unsympathetic pushes
        // reach the threshold.
        val newUnsympatheticCounter =
            if (position.source.isNavigationSympathetic()) {
                0
            } else {
                unsympatheticCounter + 1
            }

        return NavigationStack(
            currentPosition = position,
            backwardPositions = newBackwardPositions,
            forwardPositions = newForwardPositions,
            unsympatheticCounter = newUnsympatheticCounter,
        )
    }

    /**
     * Steps back: the last back entry becomes current, tagged as Navigation, and the old current
     * goes to the front of the forward list. The counter is omitted, so it returns to 0.
     */
    fun getBackward(): NavigationStack? {
        if (backwardPositions.none()) {
            return null
        }

        val newBackwardPositions = backwardPositions.dropLast(1)
        val newCurrentPosition =
            backwardPositions
                .last()
                .withSource(ReaderPosition.Source.Navigation)
        val newForwardPositions =
            currentPosition
                ?.let { forwardPositions.toMutableList().apply { add(0, it) } }
                ?: forwardPositions

        return NavigationStack(
            currentPosition = newCurrentPosition,
            backwardPositions = newBackwardPositions,
            forwardPositions = newForwardPositions,
        )
    }

    /**
     * Mirrors getBackward: the first forward entry becomes current, the old current is appended to
     * the back list and the counter returns to 0.
     */
    fun getForward(): NavigationStack? {
        if (forwardPositions.none()) {
            return null
        }

        val newBackwardPositions =
            currentPosition
                ?.let { backwardPositions.toMutableList().apply { add(it) } }
                ?: backwardPositions
        val newCurrentPosition =
            forwardPositions
                .first()
                .withSource(ReaderPosition.Source.Navigation)
        val newForwardPositions = forwardPositions.drop(1)

        return NavigationStack(
            currentPosition = newCurrentPosition,
            backwardPositions = newBackwardPositions,
            forwardPositions = newForwardPositions,
        )
    }
}
