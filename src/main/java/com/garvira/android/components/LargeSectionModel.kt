/*
 * A TextCell that passes its key and data through unchanged and uses the large section text
 * layout.
 */
package com.garvira.android.components

import com.garvira.android.R

class LargeSectionModel(
    key: CharSequence,
    data: TextViewData
): TextCell(
        key,
        data,
        R.layout.section_large_text)
