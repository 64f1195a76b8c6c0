package com.garvira.android.components

// The text cell data under the name its callers use.
typealias TextCellData = TextViewData
