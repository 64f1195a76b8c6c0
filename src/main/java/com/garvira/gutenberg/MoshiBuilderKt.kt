/*
 * Registers the RectF and CFI JSON adapters on a Moshi builder and builds it.
 */
package com.garvira.gutenberg

import com.squareup.moshi.Moshi

fun Moshi.Builder.applyJsonAdapters(): Moshi =
    run {
        add(RectFAdapter())
        add(CFI.JsonAdapter())
        build()
    }
