package com.garvira.android.components

import resources.Res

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
