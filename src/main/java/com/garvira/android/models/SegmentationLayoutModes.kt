/*
 * Layout mode strings matching the EPUB fixed-layout and reflowable rendition values.
 */
package com.garvira.android.models

object SegmentationLayoutModes {
    const val PREPAGINATED = "pre-paginated"
    const val REFLOWABLE = "reflowable"
}
