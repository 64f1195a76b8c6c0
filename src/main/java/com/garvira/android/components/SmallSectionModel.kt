package com.garvira.android.components

import com.garvira.android.R as Res

/**
 * Same text cell as LargeSectionModel, differing only in the small section layout.
 */
class SmallSectionModel(
    key: CharSequence,
    data: TextViewData
): TextCell(
        key,
        data,
        Res.layout.section_small_text)
