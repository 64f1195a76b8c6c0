/*
 * Passes its key and text data straight to TextCell, choosing the keyed_item_cell layout.
 */
package com.garvira.android.components

import com.garvira.android.R

class KeyedItemComponent(key: CharSequence, data: TextViewData) : TextCell(key, data, R.layout.keyed_item_cell)
