/*
 * Describes a library entry through optional pings, shelf names and a reading status. Gson reads
 * and writes Status through the companion EnumJsonAdapter, which is keyed on each constant's
 * serializedName and given Unknown as its default. The other Status properties map each status to
 * a string resource, an icon resource and a shelf slug for display and shelving.
 */
package com.garvira.android.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.garvira.android.extensions.EnumJsonAdapter
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.string as Strings

data class LibraryItem(
    val pings: Pings? = null,
    val shelves: List<String>? = null,
    val status: Status? = null,
) {
    /**
     * The annotation names the enum's own companion object, so every Status field uses this
     * adapter without separate registration.
     */
    @com.google.gson.annotations.JsonAdapter(LibraryItem.Status.JsonAdapter::class)
    enum class Status {
        Read,
        Reading,
        WantsToRead,
        Unknown;

        val serializedName: String get() =
            when (this) {
                Read -> "READ"
                Reading -> "READING"
                WantsToRead -> "WANTS_TO_READ"
                Unknown -> "UNKNOWN"
            }

        /**
         * Unknown returns 0 instead of a resource id here and in the other resource properties, so
         * check for Unknown before loading a label or icon.
         */
        @get:StringRes val longLabelResId: Int get() =
            when (this) {
                Read -> Strings.status_read_long
                Reading -> Strings.status_reading_long
                WantsToRead -> Strings.status_wants_to_read_long
                Unknown -> 0
            }

        @get:StringRes val shortLabelResId: Int get() =
            when (this) {
                Read -> Strings.status_read_short
                Reading -> Strings.status_reading_short
                WantsToRead -> Strings.status_wants_to_read_short
                Unknown -> 0
            }

        @get:DrawableRes val iconResId: Int get() =
            when (this) {
                Read -> Drawables.ic_status_read
                Reading -> Drawables.ic_status_reading
                WantsToRead -> Drawables.ic_status_wants_to_read
                Unknown -> 0
            }

        /**
         * Unlike the resource properties, Unknown has no fallback here and throws
         * IllegalStateException, so read this only for a known status.
         */
        val shelfSlug: Shelf.Slug get() =
            when (this) {
                Read -> Shelf.Slug.READ
                Reading -> Shelf.Slug.READING
                WantsToRead -> Shelf.Slug.WANTS_TO_READ
                Unknown -> throw IllegalStateException()
            }

        /**
         * The adapter gets every constant from values(), Unknown as its default and serializedName
         * as each JSON string; WantsToRead, for example, pairs with "WANTS_TO_READ".
         */
        companion object JsonAdapter : EnumJsonAdapter<Status>(values(), Unknown, Status::serializedName)
    }
}
