@file:JvmName("DictionaryKt")

package com.garvira.android.models

/**
 * Calculates the count of definitions
 */
val DictionaryEntry.definitionsCount: Int?
    get() = etymologies?.fold(0) { etymologyCount: Int, etymology: DictionaryEtymology ->
        etymologyCount + etymology.posTags.orEmpty().fold(0) { posTagCount: Int, posTag: DictionaryPosTag ->
            posTagCount + (posTag.definitions?.size ?: 0)
        }
    }

/**
 * Calculates the count of synonyms
 */
val DictionaryEntry.synonymsCount: Int?
    get() = etymologies?.fold(0) { etymologyCount: Int, etymology: DictionaryEtymology ->
        etymologyCount + etymology.posTags.orEmpty().fold(0) { posTagCount: Int, posTag: DictionaryPosTag ->
            posTagCount + (posTag.synonyms?.size ?: 0)
        }
    }
