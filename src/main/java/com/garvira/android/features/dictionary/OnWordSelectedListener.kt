/*
 * Callback for reporting a dictionary word the user tapped.
 */
package com.garvira.android.features.dictionary

import com.garvira.android.models.DictionaryKey

fun interface OnWordSelectedListener {
  fun onWordSelected(dictionaryKey: DictionaryKey.Dictionary)
}
