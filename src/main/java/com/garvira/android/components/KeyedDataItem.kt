package com.garvira.android.components

import com.garvira.android.R.layout as ResourceIdsD

/**
 * Row that shows a key beside its text data, using the keyed data item layout.
 */
class KeyedDataItem(key: CharSequence, data: TextViewData) : TextCell(key, data, ResourceIdsD.keyed_data_item)
