/*
 * Publishes the current page's start sentence as the reader position, tagged Swipe so the
 * navigator does not navigate to it again.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.models.ReaderPosition

class SwipeNavigationTask(private val activity: ReaderActivity) {
    fun run() {
        activity.pageNavigator.publishCurrentPosition(ReaderPosition.Source.Swipe)
    }
}
