/*
 * Models where a reading takes place: three audience singletons, three scopes that carry an id,
 * and an Unknown case, all decoded through ReadingContextAdapter. Each variant gives a header
 * string and the posting context for highlights. Audience variants also set privacyValue, and
 * scoped ones set their id. Me and DEFAULT read AppConfig.educationProduct on every access, so
 * their results follow the current product setting.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import app.core.AppConfig
import app.core.PrivacyLevel
import kotlin.collections.setOf

@JsonAdapter(ReadingContextAdapter::class)
sealed class ReadingContext(private val kind: String) : ReaderContext {
    object Everybody : ReadingContext("everybody") {
        override val privacyValue: PrivacyValue = PrivacyValue.EVERYBODY
        override val headerValue: String = "everybody"
        override val asHighlightPostingContext: PostingContext
            get() = PostingContext.Global(privacyValue = PrivacyValue.EVERYBODY)
    }

    object Friends : ReadingContext("friends") {
        override val privacyValue: PrivacyValue = PrivacyValue.FRIENDS
        override val headerValue: String = "friends"
        override val asHighlightPostingContext: PostingContext
            get() = PostingContext.Global(privacyValue = PrivacyValue.FRIENDS)
    }

    object Me : ReadingContext("me") {
        override val privacyValue: PrivacyValue = PrivacyValue.ME
        override val headerValue: String = "me"
        override val asHighlightPostingContext: PostingContext
            get() = when(AppConfig.educationProduct) {
                PrivacyLevel.EDUCATION  -> PostingContext.EducationSolo
                PrivacyLevel.PUBLIC     -> PostingContext.Global(privacyValue = PrivacyValue.ME)
            }
    }

    data class Group(@SerializedName("group") override val groupId: String) : ReadingContext("reading-group") {
        /**
         * For example, a groupId of g1 gives the header reading-group g1.
         */
        override val headerValue: String get() = "reading-group $groupId"
        override val asHighlightPostingContext: PostingContext
            get() = PostingContext.Global(setOf(groupId))
    }

    data class Course(@SerializedName("course") override val courseId: String) : ReadingContext("education-course") {
        override val headerValue: String get() = "education-course $courseId"
        override val asHighlightPostingContext: PostingContext
            get() = PostingContext.Course(courseId)
    }

    /**
     * schoolOrder is declared in the body, so the data-class equals, hashCode and copy ignore it,
     * and two Schools with the same id are equal whatever their order.
     */
    data class School(@SerializedName("school") override val schoolId: String) : ReadingContext("education-school") {
        /** Position among the user's schools; schools without one are listed last. */
        @SerializedName("order") val schoolOrder: Int? = null

        override val headerValue: String get() = "education-school $schoolId"
        override val asHighlightPostingContext: PostingContext
            get() = PostingContext.School(schoolId)
    }

    object Unknown : ReadingContext("unknown") {
        override val headerValue: String = ""
        /**
         * With no privacy value and no id, this uses Global with its default arguments.
         */
        override val asHighlightPostingContext: PostingContext
            get() = PostingContext.Global()
    }



    // Kept out of JSON; the subclasses that carry a value override them.
    @Transient
    open val courseId: String? = null
    @Transient
    open val groupId: String? = null
    @Transient
    open val privacyValue: PrivacyValue? = null
    @Transient
    open val schoolId: String? = null



    abstract val headerValue: String

    abstract val asHighlightPostingContext: PostingContext



    companion object {
        /**
         * Evaluated on each access rather than stored: education products default to Me and public
         * ones to Friends.
         */
        val DEFAULT: ReadingContext get() = when(AppConfig.educationProduct) {
            PrivacyLevel.EDUCATION  -> ReadingContext.Me
            PrivacyLevel.PUBLIC     -> ReadingContext.Friends
        }
    }
}
