/*
 * Pairs put and get helpers for intent extras, each pair sharing one string key. Plain ids travel
 * as strings, and the other values are read back with getSerializableExtra. QuoteRef travels as
 * its toString() text, while ReactionTarget and ReadingContext travel as Gson JSON.
 */
package com.garvira.android.extensions

import android.content.Intent
import com.garvira.android.components.SchoolCells
import com.garvira.android.components.user.UserListEpoxyController
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Shelf
import com.google.gson.Gson

// --------------------------------
// Put ----------------------------
// --------------------------------
fun Intent.putSlug(value: Shelf.Slug?) { value?.let { putExtra("slug", it) } }

/**
 * Like every put here, a null argument adds nothing, so any earlier value under the key stays and
 * the matching get returns that value or null.
 */
fun Intent.putShelfId(shelf: String?) { shelf?.let { putExtra("shelf_id", it) } }

fun Intent.putUserId(id: String?) { id?.let { putExtra("user_id", it) } }

fun Intent.putCourseId(id: String?) { id?.let { putExtra("course_id", it) } }

fun Intent.putGroupId(id: String?) { id?.let { putExtra("group_id", it) } }

fun Intent.putFormId(id: String?) { id?.let { putExtra("form_id", it) } }

fun Intent.putQuoteId(id: String?) { id?.let { putExtra("quote_id", it) } }

fun Intent.putUserList(type: UserListEpoxyController.UserListType?) { type?.let { putExtra("user_list", it) } }

fun Intent.putSearchBookType(type: UserAddBookActivity.AddBookType?) { type?.let { putExtra("search_type", it) } }

/**
 * Written with toString() and parsed back by getQuoteRef through QuoteRef.JsonAdapter.fromString,
 * so the two formats must match.
 */
fun Intent.putQuoteRef(value: QuoteRef?) { value?.toString()?.let { putExtra("quote_ref", it) } }

/**
 * Stored as the string returned by Gson().toJson, and read back with Gson().fromJson and
 * ReadingContext's class, so both sides must stay paired.
 */
fun Intent.putReadingContext(value: ReadingContext?) { value?.let { putExtra("reading_context", Gson().toJson(it)) } }

fun Intent.putSchoolId(id: String?) { id?.let { putExtra("school_id", it) } }

fun Intent.putSchoolListMode(type: SchoolCells.CellMode?) { type?.let { putExtra("school_list_mode", it) } }

fun Intent.putReactionTarget(value: ReactionTarget?) { value?.let { putExtra("reaction_target", Gson().toJson(it)) } }

// --------------------------------
// Get ----------------------------
// --------------------------------
fun Intent.getSlug() = getSerializableExtra("slug") as Shelf.Slug?

fun Intent.getShelfId(): String? = getStringExtra("shelf_id")

fun Intent.getUserId(): String? = getStringExtra("user_id")

fun Intent.getCourseId(): String? = getStringExtra("course_id")

fun Intent.getGroupId(): String? = getStringExtra("group_id")

fun Intent.getFormId(): String? = getStringExtra("form_id")

fun Intent.getQuoteId(): String? = getStringExtra("quote_id")

/**
 * The cast is to a non-null type, so an intent without user_list throws instead of yielding null;
 * getSearchBookType and getSchoolListMode behave the same way.
 */
fun Intent.getUserList() = getSerializableExtra("user_list") as UserListEpoxyController.UserListType

fun Intent.getSearchBookType() = getSerializableExtra("search_type") as UserAddBookActivity.AddBookType

/**
 * Null when the extra is missing; otherwise parsing is left to QuoteRef.JsonAdapter.fromString.
 */
fun Intent.getQuoteRef() = getStringExtra("quote_ref")?.let { QuoteRef.JsonAdapter.fromString(it) }

/**
 * getStringExtra may return null here, and the result then depends on how Gson().fromJson treats
 * a null string.
 */
fun Intent.getReadingContext() = Gson().fromJson(getStringExtra("reading_context"), ReadingContext::class.java)

fun Intent.getSchoolId(): String? = getStringExtra("school_id")

fun Intent.getSchoolListMode() = getSerializableExtra("school_list_mode") as SchoolCells.CellMode

/**
 * Paired with the Gson().toJson output of putReactionTarget, and has the same null-string caveat
 * as getReadingContext.
 */
fun Intent.getReactionTarget() = Gson().fromJson(getStringExtra("reaction_target"), ReactionTarget::class.java)

/**
 * Alias that writes under the same user_list key as putUserList, so either getter reads the value.
 */
fun Intent.putUserListType(type: UserListEpoxyController.UserListType?) = putUserList(type)

/**
 * Alias of getUserList, so a missing extra throws here too.
 */
fun Intent.getUserListType(): UserListEpoxyController.UserListType = getUserList()
