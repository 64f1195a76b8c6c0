/*
 * Gson parses a form of a Book into this model, with snake_case JSON keys mapped by
 * SerializedName. Its computed properties read the nested licence, prices, library item and
 * permissions to answer access, price, progress and sample questions.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Form(
    val id: String,
    val book: Book,
    val title: String,
    @SerializedName("short_title")
    val shortTitle: String? = null,
    val image: String? = null,
    val authors: List<Author>? = null,
    val prices: List<Price.Store>? = null,
    val licence: FormLicence? = null,
    val can: FormCan? = null,
    val isbn: String? = null,
    val publisher: String? = null,
    @SerializedName("publication_date")
    val publicationDate: EpochTimestamp? = null,
    val language: String? = null,
    val description: String? = null,
    @SerializedName("library_item")
    val libraryItem: LibraryItem? = null,
    @SerializedName("is_free")
    val free: Boolean,
    val subjects: FormSubjects? = null,
    val extents: FormExtents? = null,
    val tags: List<String>? = null,
    val uploaded: Uploaded? = null,
    val article: Article? = null,
    @SerializedName("form")
    val formType: FormType? = null
) {
    /**
     * This checks only the active flag, not the after/before window that FormLicence.isOwned also
     * considers; a missing licence gives false.
     */
    val access: Boolean
        get() = licence?.active ?: false

    /**
     * Sorts a copy of the store prices with DisplayComparator and takes the first. It is null when
     * prices is null or empty.
     */
    val bestPrice: Price.Store?
        get() = prices?.sortedWith(Price.Store.DisplayComparator())?.firstOrNull()

    val imageUrlOrDefault: String
        get() = image ?: "https://assets.example/defaults/book.jpg"

    // Prefers the latest ping's progress, falling back to the maximum reached
    val readingProgress: Float?
        get() = libraryItem?.pings?.last?.progress ?: libraryItem?.pings?.max?.progress

    /**
     * A null can or a null sample flag both count as false.
     */
    val sample: Boolean
        get() = can?.sample == true

    /**
     * True when the licence is active or any store price exists, so an unlicensed form that is
     * priced still counts as available.
     */
    fun isAvailable(): Boolean = access || bestPrice != null
}
