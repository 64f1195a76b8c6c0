/*
 * Shows the page holding a reader position; with no reader controller or matching page, nothing
 * happens.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.models.ReaderPosition

internal suspend fun goToPosition(activity: ReaderActivity, position: ReaderPosition, manager: ReaderActivityNavigator) {
    activity.readerControllerOf()?.pageForPosition(position)?.let { manager.showPage(it) }
}
