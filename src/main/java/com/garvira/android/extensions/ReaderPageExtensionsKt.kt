/*
 * Two extension helpers: openStoreLink passes the form id straight to openBook, and the list
 * joinToString appends every text and separator into one SpannableStringBuilder, so spans carried
 * by the texts survive.
 */
package com.garvira.android.extensions

import android.content.Context
import android.text.SpannableStringBuilder

/*
 * The helpers that the reader's paywall page (app.reader.asset.FormDetailFragment) calls.
 */

/** The form's page in the bookstore, where its store offers are. */
fun Context.openStoreLink(formId: String) = openBook(formId)

/** Joins styled texts and keeps their styles. */
fun List<CharSequence>.joinToString(separator: CharSequence): CharSequence =
    SpannableStringBuilder().also { builder ->
        forEachIndexed { index, text ->
            if (index > 0) builder.append(separator)
            // An empty list yields an empty builder, and a single item gets no separator.
            builder.append(text)
        }
    }
