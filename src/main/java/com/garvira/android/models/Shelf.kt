/*
 * Models a user's shelf, with its owner and optional privacy, plus a nested Slug enum for the
 * built-in shelves. Slug sets, for each built-in shelf, whether it can be modified, removed from
 * or sorted. It maps three slugs to library item statuses and resolves a localized title through
 * the application instance. The companion picks which automatic shelves exist from the configured
 * product, and merge fills in missing privacy from an older copy.
 */
package com.garvira.android.models

import androidx.annotation.StringRes
import app.core.AppConfig
import app.core.PrivacyLevel
import com.garvira.android.app.MainApplication
import com.garvira.android.R

data class Shelf(
    val id: String,
    val title: String,
    val description: String? = null,
    val image: String? = null,
    val user: User,
    val privacy: PrivacyValue? = null,
) {
    /**
     * value is the wire string for the slug; auto is true for every slug except READING, READ and
     * WANTS_TO_READ.
     */
    enum class Slug(val value: String, val auto: Boolean) {
        FINISHED_ON_GARVIRA("finished-on-garvira", true),
        FRIENDS("friends", true),
        LAST_READ("last-read", true),
        LAST_SEEN("last-seen", true),
        BOUGHT("bought", true),
        REDEEMED("redeemed", true),
        SAVED_ARTICLES("uploaded-articles", true),
        UPLOADED("uploaded", true),
        TO_RATE("needs-review", true),
        COURSES_BOOKS("education-courses", true),
        ALL("all", true),
        READING("reading", false),
        READ("read", false),
        WANTS_TO_READ("wants-to-read", false),
        ;

        val canModify: Boolean
            get() {
                // Seven auto slugs are listed as modifiable, and every other slug takes the
                // inverse of auto. So FRIENDS, TO_RATE, COURSES_BOOKS and ALL give false, while
                // READING, READ and WANTS_TO_READ give true.
                return when (this) {
                    FINISHED_ON_GARVIRA, LAST_READ, LAST_SEEN, BOUGHT,
                    SAVED_ARTICLES, UPLOADED, REDEEMED,
                    -> true
                    else -> !auto
                }
            }
        val canRemoveForm: Boolean
            get() {
                // ALL is the one slug whose result differs from canModify: it cannot be modified
                // but still allows removal.
                return canModify || this == ALL
            }
        val canSort: Boolean
            get() {
                // Only COURSES_BOOKS, FRIENDS and LAST_READ refuse sorting.
                return !listOf(COURSES_BOOKS, FRIENDS, LAST_READ).contains(this)
            }
        val libraryItemStatus: LibraryItem.Status?
            get() {
                // Only the three non-auto slugs have a status; every other slug yields null.
                return when (this) {
                    READING -> LibraryItem.Status.Reading
                    READ -> LibraryItem.Status.Read
                    WANTS_TO_READ -> LibraryItem.Status.WantsToRead
                    else -> null
                }
            }
        /**
         * Reads the string through MainApplication.app on each access, so the application must
         * already be set up.
         */
        val title: String
            get() = MainApplication.app.getString(titleResId)
        @get:StringRes
        val titleResId: Int
            get() {
                // The when has no else branch, so any new slug fails to compile until it gets a
                // string here.
                return when (this) {
                    ALL -> R.string.all
                    FINISHED_ON_GARVIRA -> R.string.finishedOnGarvira
                    FRIENDS -> R.string.friends
                    LAST_READ -> R.string.lastRead
                    LAST_SEEN -> R.string.lastSeen
                    READING -> R.string.reading
                    READ -> R.string.read
                    WANTS_TO_READ -> R.string.wantsToRead
                    COURSES_BOOKS -> R.string.coursesBooks
                    BOUGHT -> R.string.bought
                    SAVED_ARTICLES -> R.string.savedArticles
                    REDEEMED -> R.string.redeemed
                    UPLOADED -> R.string.uploaded
                    TO_RATE -> R.string.toRate
                }
            }
    }

    /**
     * privacy from this shelf wins when it is non-null; otherwise the old value is kept, and every
     * other field comes from this shelf. For example, a new shelf with null privacy merged over an
     * old PUBLIC one stays PUBLIC.
     */
    fun merge(old: Shelf): Shelf {
        return copy(privacy = privacy ?: old.privacy)
    }

    companion object {
        val autoShelfSlugs: List<Slug>
            get() {
                // The EDUCATION list is the PUBLIC list without FRIENDS. ALL and COURSES_BOOKS
                // appear in neither list, although both are auto.
                return when (AppConfig.educationProduct) {
                    PrivacyLevel.EDUCATION -> listOf(
                            Slug.FINISHED_ON_GARVIRA, Slug.LAST_READ, Slug.LAST_SEEN, Slug.BOUGHT,
                            Slug.SAVED_ARTICLES, Slug.UPLOADED, Slug.REDEEMED, Slug.TO_RATE)
                    PrivacyLevel.PUBLIC -> listOf(
                            Slug.FINISHED_ON_GARVIRA, Slug.FRIENDS, Slug.LAST_READ, Slug.LAST_SEEN, Slug.BOUGHT,
                            Slug.SAVED_ARTICLES, Slug.UPLOADED, Slug.REDEEMED, Slug.TO_RATE)
                }
            }
    }
}
