/*
 * Shows a popup list anchored to the view, with one row per privacy value, and passes the tapped
 * value to the callback.
 */
package com.garvira.android.ui

import android.view.View

import com.garvira.android.components.CellView
import com.garvira.android.models.PrivacyValue

fun List<PrivacyValue>.showPrivacyMenu(anchor: View, onPrivacyValueSelected: (PrivacyValue) -> Unit) = createListPopup(
    anchor,
    map { privacyValue ->
        CellView.CellData(
            startIconResId = privacyValue.icon,
            titleResId = privacyValue.labelId,
        ).apply {
            onClick = { onPrivacyValueSelected(privacyValue) }
        }
    },
).show()
