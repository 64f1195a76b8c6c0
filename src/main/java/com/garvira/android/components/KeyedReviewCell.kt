/*
 * Extends TextCell with the keyed review layout and adds no behavior of its own.
 */
package com.garvira.android.components

import com.garvira.android.R

class KeyedReviewCell(key: CharSequence, data: TextViewData) 
    : TextCell(key, data, R.layout.keyed_review_cell) {}
