/*
 * Text cell drawn with the info_cell layout, passing key and data through.
 */
package com.garvira.android.components

import com.garvira.android.R

class InfoCell(key: CharSequence, data: TextViewData) : TextCell(key, data, R.layout.info_cell)
