/*
 * Shows a key beside its text data, using the keyed_data_cell layout.
 */
package com.garvira.android.components

import com.garvira.android.R.layout as Layouts

class KeyedDataCell(key: CharSequence, data: TextViewData) :
        TextCell(key, data, Layouts.keyed_data_cell)
