/*
 * Aliases add no types: each name is the same class as its target.
 */
package com.garvira.android.components

// Cells under the other names that their callers use.
typealias ActionButtonCell = PrimaryButtonCell
typealias CreatePostModel = PostToFeedCell
typealias FormListCell = FormCell
typealias LoadingIndicatorModel = LoadingCell
