/*
 * Enum with two constants for user and form information sections.
 */
package com.garvira.android.components

enum class InfoSection {
    USER_INFO,
    FORM_INFO
}
