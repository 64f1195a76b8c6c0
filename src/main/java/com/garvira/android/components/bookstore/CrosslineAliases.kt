/*
 * Two internal type aliases, visible only inside this module and adding no behaviour of their own.
 */
package com.garvira.android.components.bookstore

// The crossline models under the names the bookstore model factory uses.
internal typealias CrosslineAuthorsEpoxyModel = BookstoreCrosslineAuthorsEpoxyModel
internal typealias CrosslineCardsEpoxyModel = BookstoreCrosslineCardsEpoxyModel
