package com.garvira.android.models

/** Returns the reading context for the given privacy value. */
val PrivacyValue.asReadingContext: ReadingContext
    get() {
        // Every privacy value other than EVERYBODY and FRIENDS falls back to the private Me
        // context.
        return when (this) {
            PrivacyValue.EVERYBODY -> ReadingContext.Everybody
            PrivacyValue.FRIENDS -> ReadingContext.Friends
            else -> ReadingContext.Me
        }
    }
