package com.garvira.android.components

import com.garvira.android.R as Res

/**
 * Same text cell as SmallSectionModel, differing only in the large section layout.
 */
class LargeSectionModel(
    key: CharSequence,
    data: TextViewData
): TextCell(
        key,
        data,
        Res.layout.section_large_text)
