/*
 * Keyed text row: a TextCell drawn with the keyed_data_item layout.
 */
package com.garvira.android.components

import com.garvira.android.R

class KeyedDataItem(key: CharSequence, data: TextViewData) : TextCell(key, data, R.layout.keyed_data_item)
