/*
 * A TextCell that pairs a key with text data in the key-cell layout.
 */
package com.garvira.android.components

import com.garvira.android.R

class KeyedCell(
    key: CharSequence,
    data: TextViewData
) : TextCell(
    key, data, R.layout.content_key_cell
)
