/*
 * A TextCell that inflates the text_cell_variant layout instead.
 */
package com.garvira.android.components

import com.garvira.android.R

class TextCellVariant(key: CharSequence, data: TextViewData): TextCell(key, data, R.layout.text_cell_variant)
