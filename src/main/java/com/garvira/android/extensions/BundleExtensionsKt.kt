/*
 * Stores and reads typed screen arguments on a Bundle, each under its own fixed string key. There
 * are three encodings. Plain values use the matching put/get call. Fragment tab types and other
 * enums go through putSerializable. Model objects become JSON, written either by a fresh Gson or
 * through the putAsJson/fromJson pair, which builds its Gson from AppConfig. A value must be read
 * through the same property that wrote it, because each getter expects the exact format its own
 * setter produced. Setters differ on null: some skip the write and keep any earlier value, others
 * overwrite it with null or the JSON text "null".
 */
package com.garvira.android.extensions

import android.os.Bundle
import analytics.StoreItemType
import app.core.AppConfig
import com.garvira.android.features.author.AuthorFragment
import com.garvira.android.features.book.BookFragment
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.features.courses.CreateClassroomFragment
import com.garvira.android.features.group.activities.GroupMembersFragment
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.schools.SchoolFragment
import com.garvira.android.features.search.SearchFragment
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.models.AccountType
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.FeedType
import com.garvira.android.models.PostingContext
import com.garvira.android.models.Price
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserReport
import com.google.gson.reflect.TypeToken
import com.google.gson.Gson

var Bundle.annotationId: String?
    get() = getString("annotation_id")
    set(value) {
        // A null id skips the write, so a value stored earlier under this key stays readable; the
        // other id setters written with let follow the same rule.
        value?.let { putString("annotation_id", it) }
    }

var Bundle.authorId: String?
    get() = getString("author_id")
    set(value) {
        value?.let { putString("author_id", it) }
    }

/**
 * getBoolean falls back to false when the key is absent, so an unset flag reads the same as an
 * explicit false.
 */
var Bundle.autoPlay: Boolean
    get() = getBoolean("start_playing", false)
    set(value) = putBoolean("start_playing", value)

var Bundle.bookId: String?
    get() = getString("book_id")
    set(value) {
        value?.let { putString("book_id", it) }
    }

var Bundle.courseId: String?
    get() = getString("course_id")
    set(value) {
        value?.let { putString("course_id", it) }
    }

var Bundle.createClassroomMode: CreateClassroomFragment.Mode?
    get() = getSerializable("create_classroom_mode") as? CreateClassroomFragment.Mode
    set(value) {
        value?.let { putSerializable("create_classroom_mode", it) }
    }

var Bundle.feedItemId: String?
    get() = getString("feed_item_id")
    set(value) {
        value?.let { putString("feed_item_id", it) }
    }

var Bundle.formId: String?
    get() = getString("form_id")
    set(value) {
        value?.let { putString("form_id", it) }
    }

var Bundle.groupId: String?
    get() = getString("group_id")
    set(value) {
        value?.let { putString("group_id", it) }
    }

var Bundle.href: String?
    get() = getString("href")
    set(value) {
        value?.let { putString("href", it) }
    }

/**
 * Unlike the id setters, a null tab is passed straight to putSerializable, which stores null under
 * the key; the as? cast then reads it back as null.
 */
var Bundle.initialAuthorTab: AuthorFragment.TabType?
    get() = getSerializable("initial_author_tab") as? AuthorFragment.TabType
    set(tab) = putSerializable("initial_author_tab", tab)

var Bundle.initialBookTab: BookFragment.Tab?
    get() = getSerializable("initial_book_tab") as? BookFragment.Tab
    set(tab) = putSerializable("initial_book_tab", tab)

var Bundle.initialCourseTab: CourseFragment.Tab?
    get() = getSerializable("initial_course_tab") as? CourseFragment.Tab
    set(tab) = putSerializable("initial_course_tab", tab)

var Bundle.initialGroupMembersTab: GroupMembersFragment.GroupMembersTab?
    get() = getSerializable("initial_group_member_tab") as? GroupMembersFragment.GroupMembersTab
    set(tab) = putSerializable("initial_group_member_tab", tab)

var Bundle.initialQuoteTab: QuoteFragment.QuoteTab?
    get() = getSerializable("initial_quote_tab") as? QuoteFragment.QuoteTab
    set(tab) = putSerializable("initial_quote_tab", tab)

var Bundle.initialSchoolTab: SchoolFragment.TabType?
    get() = getSerializable("initial_school_tab") as? SchoolFragment.TabType
    set(tab) = putSerializable("initial_school_tab", tab)

var Bundle.initialUserTab: UserFragment.UserTab?
    get() = getSerializable("initial_user_tab") as? UserFragment.UserTab
    set(tab) = putSerializable("initial_user_tab", tab)

/**
 * getFloat returns 0f for a missing key, so an unset position cannot be told apart from a stored
 * 0f.
 */
var Bundle.position: Float
    get() = getFloat("position")
    set(value) = putFloat("position", value)

var Bundle.quoteFrom: QuoteFragment.QuoteMode?
    get() = getSerializable("quote_from") as? QuoteFragment.QuoteMode
    set(value) = putSerializable("quote_from", value)

var Bundle.quoteId: String?
    get() = getString("quote_id")
    set(value) {
        value?.let { putString("quote_id", it) }
    }

/**
 * The value is written with toString() and parsed back with QuoteRef.JsonAdapter.fromString, so
 * the getter works only if toString emits a string that fromString accepts.
 */
var Bundle.quoteRef: QuoteRef?
    get() = getString("quote_ref")?.let { QuoteRef.JsonAdapter.fromString(it) }
    set(value) {
        value?.let { putString("quote_ref", it.toString()) }
    }

/**
 * putString is called even for null, so setting null replaces any earlier id with null rather than
 * leaving it in place.
 */
var Bundle.readAloudId: String?
    get() = getString("read_aloud_id")
    set(value) = putString("read_aloud_id", value)

var Bundle.readAloudReplyId: String?
    get() = getString("read_aloud_reply_id")
    set(value) = putString("read_aloud_reply_id", value)

/**
 * Uses a default Gson, not the AppConfig one used by fromJson/putAsJson. Gson returns null for a
 * null input string, so a missing key reads as null.
 */
var Bundle.readingContext: ReadingContext?
    get() = Gson().fromJson(getString("reading_context"), ReadingContext::class.java)
    set(value) {
        value?.let {
            putString("reading_context", Gson().toJson(value))
        }
    }

var Bundle.schoolId: String?
    get() = getString("school_id")
    set(value) {
        value?.let { putString("school_id", it) }
    }

var Bundle.searchTabType: SearchFragment.SearchTab?
    get() = getSerializable("search_tab_type") as? SearchFragment.SearchTab
    set(value) {
        value?.let { putSerializable("search_tab_type", it) }
    }

var Bundle.segmentationId: String?
    get() = getString("segmentation_id")
    set(value) = putString("segmentation_id", value)

var Bundle.sessionId: String?
    get() = getString("session_id")
    set(value) = putString("session_id", value)

var Bundle.sharedImageUrl: String?
    get() = getString("shared_image_url")
    set(value) = putString("shared_image_url", value)

var Bundle.shelfId: String?
    get() = getString("shelf_id")
    set(value) {
        value?.let { putString("shelf_id", it) }
    }

var Bundle.slug: Shelf.Slug?
    get() = getSerializable("slug") as? Shelf.Slug
    set(value) {
        value?.let { putSerializable("slug", it) }
    }

/**
 * Uses the nullable-int helpers because a plain getInt would turn a missing key into 0, and 0 is a
 * valid sentence id.
 */
var Bundle.startSentenceId: Int?
    get() = getNullableInt("start_sentence_id")
    set(value) = setNullableInt("start_sentence_id", value)

var Bundle.storeId: String?
    get() = getString("store_id")
    set(value) {
        value?.let { putString("store_id", it) }
    }

/**
 * A null value is still written: Gson turns null into the text "null", which the fromJson
 * extension parses back to null, so the getter again yields null.
 */
var Bundle.accountType: AccountType?
    get() = getString("account_type").fromJson()
    set(value) = putAsJson(key = "account_type", value = value)

var Bundle.addBookToShelfSource: StoreItemType?
    get() = getSerializable("add_book_to_shelf_source") as? StoreItemType
    set(value) = putSerializable("add_book_to_shelf_source", value)

var Bundle.dictionaryKey: DictionaryKey.Dictionary?
    get() = getString("dictionary_key").fromJson()
    set(value) = putAsJson(key = "dictionary_key", value = value)

var Bundle.feedType: FeedType?
    get() = getString("feed_type").fromJson<FeedType>()
    set(feedType) {
        // A null feed type leaves any stored value unchanged.
        feedType?.let { putAsJson(key = "feed_type", value = it) }
    }

/**
 * Stored as JSON, so reading it back goes through a new Gson and a full parse on every access, not
 * a cached object.
 */
var Bundle.postingContext: PostingContext?
    get() = getString("posting_context").fromJson()
    set(value) = putAsJson(key = "posting_context", value = value)

var Bundle.storePrice: Price.Store?
    get() = getString("store_price").fromJson()
    set(value) = putAsJson(key = "store_price", value = value)

var Bundle.reactionTarget: ReactionTarget?
    get() = getString("reaction_target").fromJson<ReactionTarget>()
    set(value) = putAsJson(key = "reaction_target", value = value)

var Bundle.readingActivitySource: ReadingActivitySource?
    get() = getString("reading_activity_source").fromJson()
    set(value) = putAsJson(key = "reading_activity_source", value = value)

var Bundle.readerPosition: ReaderPosition?
    get() = getString("reader_position").fromJson()
    set(value) = putAsJson(key = "reader_position", value = value)

var Bundle.storeRef: StoreRef?
    get() = getString("store_ref").fromJson()
    set(value) = putAsJson(key = "store_ref", value = value)

var Bundle.translationKey: DictionaryKey.Translation?
    get() = getString("translation_key").fromJson()
    set(value) = putAsJson(key = "translation_key", value = value)

var Bundle.userId: String?
    get() = getString("user_id")
    set(value) {
        value?.let { putString("user_id", it) }
    }

/**
 * Unlike readingContext, this setter has no null check, so null is stored as the JSON text "null"
 * and the getter decodes it back to null.
 */
var Bundle.userReport: UserReport?
    get() = Gson().fromJson(getString("user_report"), UserReport::class.java)
    set(value) = putString("user_report", Gson().toJson(value))

// Parses this JSON string as T; a missing string gives null.
inline fun <reified T> String?.fromJson(): T? {
    // A missing key means getString returned null; the parser is skipped so no Gson is built for
    // it.
    return if (this == null) {
        null
    } else {
        // Because T is reified, the anonymous TypeToken subclass keeps the full generic type at
        // runtime, so parameterised types decode to the right class. A new Gson is built on every
        // call.
        AppConfig.createGson().create().fromJson(this, object : TypeToken<T>() {}.type)
    }
}

/**
 * Serialises any value, null included, with the same AppConfig-built Gson that fromJson uses, so
 * the two stay symmetric; null becomes the string "null".
 */
fun Bundle.putAsJson(
        key: String,
        value: Any?
) {
    putString(key, AppConfig.createGson().create().toJson(value))
}

private fun Bundle.getNullableInt(
        key: String
): Int? {
    // The containsKey check tells "never set" (null) apart from a stored 0, which getInt alone
    // would report as 0. For example, after setNullableInt(key, 0) this returns 0; after
    // setNullableInt(key, null) it returns null.
    return if (containsKey(key)) getInt(key) else null
}

// A null value removes the key instead of storing it.
private fun Bundle.setNullableInt(
        key: String,
        value: Int?
) {
    // Removing the key on null, not storing a marker, is what lets getNullableInt's containsKey
    // check report the value as absent.
    if (value != null) {
        putInt(key, value)
    } else {
        remove(key)
    }
}
