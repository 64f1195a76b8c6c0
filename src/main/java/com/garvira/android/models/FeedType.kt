/*
 * Models which feed a screen shows as a closed set of variants. Each variant passes a
 * discriminator string to the base constructor, and each entity feed also carries the id of its
 * entity. The computed properties map a variant to its API path segment and to its id. The
 * functions read permissions from an AppState snapshot to decide whether the current user may post
 * or pin. Gson reads this type through FeedTypeJsonAdapter, whose keys match those discriminator
 * strings.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter
import app.core.AppConfig
import com.garvira.android.flux.states.AppState

@JsonAdapter(FeedTypeJsonAdapter::class)
sealed class FeedType(
    private val type: String,
) {
    data class Course(
        val courseId: String,
    ) : FeedType("course")

    data class School(
        val schoolId: String,
    ) : FeedType("school")

    data class User(
        val userId: String,
    ) : FeedType("user")

    data class Group(
        val groupId: String,
    ) : FeedType("group")

    object Main : FeedType("main")

    data class Book(
        val bookId: String,
    ) : FeedType("book")

    data class Author(
        val authorId: String,
    ) : FeedType("author")

    object Unknown : FeedType("unknown")

    /**
     * Path segment for the feed's entity collection. Main throws IllegalStateException, so callers
     * must route the main feed elsewhere before reading this.
     */
    val endpoint: String get() {
        return when (this) {
            is Book -> "books"
            is Course -> "courses"
            is Group -> "reading-groups"
            is School -> "schools"
            is User -> "users"
            is Author -> "authors"
            is Unknown -> "unknown"

            // The main feed has no endpoint of its own
            is Main -> throw IllegalStateException()
        }
    }

    /**
     * Main and Unknown carry no entity id, so they return their own discriminator strings as the
     * id.
     */
    val feedId: String get() {
        return when (this) {
            is Book -> bookId
            is Course -> courseId
            is Group -> groupId
            is School -> schoolId
            is User -> userId
            is Author -> authorId
            is Main -> "main"
            is Unknown -> "unknown"
        }
    }

    /**
     * Course, Group and School posts default to their matching privacy. Every other feed,
     * including Main and User, takes the app-wide value from the configured education product.
     */
    fun getDefaultPostPrivacyValue(): PrivacyValue {
        return when {
            this is Course -> PrivacyValue.COURSE
            this is Group -> PrivacyValue.GROUP
            this is School -> PrivacyValue.SCHOOL
            else -> AppConfig.educationProduct.privacyValue
        }
    }

    /**
     * Each branch looks up the entity in its state slice and requires can.post to be exactly true.
     * A missing entity, missing permissions or a null flag all give false. Book, Author and
     * Unknown feeds never allow posting.
     */
    fun canPost(state: AppState): Boolean {
        return when (this) {
            is Course -> {
                // Archived courses accept no new posts
                state.courses.courses.get(courseId)?.can?.post == true &&
                    state.courses.courses.get(courseId)?.archived != true
            }
            is Group -> {
                state.groups.readingGroups.get(groupId)?.can?.post == true
            }
            is Main -> {
                // The main feed also requires the configured product to be public, whatever the
                // user's own post permission says.
                AppConfig.educationProduct.isPublic && state.currentUser?.can?.post == true
            }
            is Book -> false
            is Author -> false
            is School -> state.schools.schools.get(schoolId)?.can?.post == true
            is Unknown -> false
            is User -> state.users.objects.get(userId)?.can?.post == true
        }
    }

    /**
     * Pinning follows edit rights on the feed's entity, with the same rule that null gives false
     * as in canPost. Main, Book, Author and Unknown never allow pins.
     */
    fun canPin(state: AppState): Boolean {
        return when (this) {
            is Course -> {
                state.courses.courses.get(courseId)?.can?.edit == true
            }
            is Group -> {
                state.groups.readingGroups.get(groupId)?.can?.edit == true
            }
            is School -> {
                state.schools.schools.get(schoolId)?.can?.edit == true
            }
            is User -> {
                state.users.objects.get(userId)?.can?.edit == true
            }
            else -> false
        }
    }
}
