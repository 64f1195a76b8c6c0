/*
 * Models where a post is published as a sealed family whose variants each derive an access-control
 * map, a reading context and a header string from their own fields. Each variant passes the
 * constructor a discriminator string, which matches the strings PostingContextAdapter switches on
 * when decoding. Global and Unknown can have a null privacy value, and Unknown is the fallback
 * with no ACL and an empty header.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(PostingContextAdapter::class)
sealed class PostingContext(private val type: String) : ReaderContext {
    /**
     * Recomputed on every read; Unknown returns null, while every other variant returns a map.
     */
    abstract val acl: Map<String, Any?>?

    abstract val asReadingContext: ReadingContext

    /**
     * Header text naming the context, for example "reading-group g1" for Group("g1").
     */
    abstract val headerValue: String
    /**
     * Null unless a variant overrides it; Unknown keeps this default.
     */
    open val privacyValue: PrivacyValue?
        get() = null

    data class Global(val groupIds: Set<String> = setOf(), override val privacyValue: PrivacyValue? = null) : PostingContext("global") {
        override val acl: Map<String, Any?>
            get() = mutableMapOf<String, Any>().also { acl ->
                privacyValue?.let {
                    acl["value"] = it
                    if (groupIds.isNotEmpty()) {
                        acl["reading_groups"] = groupIds
                    }
                }
            }
        /**
         * Only ME, FRIENDS and EVERYBODY map to a reading context; a null or any other privacy
         * value throws IllegalStateException.
         */
        override val asReadingContext: ReadingContext
            get() = when (privacyValue) {
                PrivacyValue.ME -> ReadingContext.Me
                PrivacyValue.FRIENDS -> ReadingContext.Friends
                PrivacyValue.EVERYBODY -> ReadingContext.Everybody
                else -> throw IllegalStateException()
            }
        override val headerValue: String
            get() = "global"
    }

    /**
     * Privacy defaults to GROUP; the ACL carries only that value, while groupId goes into the
     * reading context and header.
     */
    data class Group(val groupId: String, override val privacyValue: PrivacyValue = PrivacyValue.GROUP) : PostingContext("reading-group") {
        override val acl: Map<String, Any>
            get() = mapOf("value" to privacyValue)
        override val asReadingContext: ReadingContext
            get() = ReadingContext.Group(groupId)
        override val headerValue: String
            get() = "reading-group $groupId"
    }

    data class Course(val courseId: String, override val privacyValue: PrivacyValue = PrivacyValue.COURSE) : PostingContext("course") {
        override val acl: Map<String, Any>
            get() = mapOf("value" to privacyValue)
        override val asReadingContext: ReadingContext
            get() = ReadingContext.Course(courseId)
        override val headerValue: String
            get() = "education-course $courseId"
    }

    data class School(val schoolId: String, override val privacyValue: PrivacyValue = PrivacyValue.SCHOOL) : PostingContext("school") {
        override val acl: Map<String, Any>
            get() = mapOf("value" to privacyValue)
        override val asReadingContext: ReadingContext
            get() = ReadingContext.School(schoolId)
        override val headerValue: String
            get() = "education-school $schoolId"
    }

    /**
     * Fixed context whose privacy, ACL value and reading context all resolve to ME.
     */
    object EducationSolo : PostingContext("education-solo") {
        override val acl: Map<String, Any>
            get() = mapOf("value" to PrivacyValue.ME)
        override val asReadingContext: ReadingContext
            get() = ReadingContext.Me
        override val headerValue: String
            get() = "education-solo"
        override val privacyValue: PrivacyValue
            get() = PrivacyValue.ME
    }

    /**
     * Catch-all for unrecognised types: null ACL, reads as Me, empty header.
     */
    object Unknown : PostingContext("unknown") {
        override val acl: Map<String, Any?>?
            get() = null

        override val asReadingContext: ReadingContext
            get() = ReadingContext.Me

        override val headerValue: String
            get() = ""
    }
}
