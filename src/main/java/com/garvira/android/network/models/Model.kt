/*
 * Lists model kinds, each with the lowercase string sent for it; ACTIVITY maps to activities.
 */
package com.garvira.android.network.models

enum class Model(val value: String) {
    BOOKS("books"), QUOTES("quotes"), AUTHORS("authors"), ACTIVITY("activities");
}
