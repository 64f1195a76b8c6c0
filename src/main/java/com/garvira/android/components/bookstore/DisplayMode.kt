/*
 * Chooses which bookstore item layout is used: list row or grid cell.
 */
package com.garvira.android.components.bookstore

enum class DisplayMode
{
    LIST,
    GRID
}
