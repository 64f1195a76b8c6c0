/*
 * Two display modes: detailed or summary.
 */
package com.garvira.android.components

enum class DisplayMode {
    DETAILS,
    SUMMARY
}
