/*
 * A TextCell that passes its key and data through unchanged and uses the small section text
 * layout.
 */
package com.garvira.android.components

import com.garvira.android.R

class SmallSectionModel(
    key: CharSequence,
    data: TextViewData
): TextCell(
        key,
        data,
        R.layout.section_small_text)
