/*
 * Wraps the kind of an uploaded item, decoded through UploadedKind's adapter.
 */
package com.garvira.android.models

data class Uploaded(
    val kind: UploadedKind,
)
