/*
 * Adds getter-style functions that return each model property unchanged, so no value is computed
 * here, and one property going the other way: User.coverUrlOrDefault, built on User's
 * getCoverUrlOrDefault().
 */
package com.garvira.android.models

/*
 * Properties of the models in the getter form their callers use, e.g. course.getName().
 */
fun Course.getName(): String = name

fun Course.getImageUrlOrDefault(): String = imageUrlOrDefault

fun Group.getName(): String = name

fun Group.getImageUrlOrDefault(): String = imageUrlOrDefault

fun School.getImageUrlOrDefault(): String = imageUrlOrDefault

fun Form.getImageUrlOrDefault(): String = imageUrlOrDefault

fun EpochTimestamp.getDate() = date

fun EpochTimestamp.getElapsedTimeString(): CharSequence = elapsedTimeString

/**
 * Defined on the companion, so it is called as EpochTimestamp.getNow().
 */
fun EpochTimestamp.Companion.getNow(): EpochTimestamp = now

fun FeedItem.getItemType() = itemType

fun LibraryItem.Status.getIconResId(): Int = iconResId

fun LibraryItem.Status.getLongLabelResId(): Int = longLabelResId

fun LibraryItem.Status.getShelfSlug(): Shelf.Slug = shelfSlug

fun PostingContext.getAsReadingContext(): ReadingContext = asReadingContext

fun ReadingContext.getAsHighlightPostingContext(): PostingContext = asHighlightPostingContext

/**
 * Calls getCoverUrlOrDefault() on every read; nothing is cached.
 */
val User.coverUrlOrDefault: String get() = getCoverUrlOrDefault()
