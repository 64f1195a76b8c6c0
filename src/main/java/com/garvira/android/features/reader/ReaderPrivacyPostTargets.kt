/*
 * Holds the audience targets picked for a reader post and turns them into a PostingContext, either
 * for an annotation or for a highlight. Both getters check the targets in the same order: groups
 * first, then course, then school, then the privacy value alone. They differ only in how groups
 * are handled. Gson reads the privacy value from either of two JSON keys.
 */
package com.garvira.android.features.reader

import androidx.annotation.Keep
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyValue
import com.google.gson.annotations.SerializedName
import app.core.AppConfig
import app.core.PrivacyLevel

@Keep
data class ReaderPrivacyPostTargets(
    @SerializedName(value = "privacyValue", alternate = ["privacyOption"])
    val privacyValue: PrivacyValue? = null,
    val groupIds: Set<String> = setOf(),
    val courseId: String? = null,
    val schoolId: String? = null
) {
    /**
     * True when at least one target is set. An empty groupIds set counts as unset.
     */
    val any: Boolean
        get() {
            return privacyValue != null
                    || groupIds.isNotEmpty()
                    || courseId != null
                    || schoolId != null
        }

    val asAnnotationPostingContext: PostingContext?
        get() {
            return if (groupIds.isNotEmpty()) {
                // When groups are present, the personal values ME and FRIENDS, or no value at all,
                // become GROUP. For example, FRIENDS with groups {"a"} gives Group("a", GROUP).
                // Any other value is kept as it is.
                val privacy = when (privacyValue) {
                    PrivacyValue.ME, PrivacyValue.FRIENDS, null -> PrivacyValue.GROUP
                    else -> privacyValue
                }
                // Only the first group in the set's iteration order is used. Any other groups are
                // dropped.
                PostingContext.Group(groupId = groupIds.first(), privacyValue = privacy)
            } else if (courseId != null) {
                // A missing privacy value defaults to COURSE.
                val privacy = privacyValue ?: PrivacyValue.COURSE
                PostingContext.Course(courseId = courseId, privacyValue = privacy)
            } else if (schoolId != null) {
                // A School context takes no privacy value, so privacyValue is ignored here.
                PostingContext.School(schoolId = schoolId)
            } else {
                when (privacyValue) {
                    // ME depends on the product. Public builds post globally as ME, while
                    // education builds post as EducationSolo. This when has no else branch, so it
                    // must cover every PrivacyLevel case.
                    PrivacyValue.ME -> when (AppConfig.educationProduct) {
                        PrivacyLevel.PUBLIC -> PostingContext.Global(privacyValue = PrivacyValue.ME)
                        PrivacyLevel.EDUCATION -> PostingContext.EducationSolo
                    }
                    // With no target at all the result is null, so the caller gets no posting
                    // context.
                    null -> null
                    else -> PostingContext.Global(privacyValue = privacyValue)
                }
            }
        }

    val asHighlightPostingContext: PostingContext?
        get() {
            return if (groupIds.isNotEmpty()) {
                // Unlike annotations, highlights keep every group inside a Global context and pass
                // privacyValue through unchanged, even when it is null.
                PostingContext.Global(groupIds = groupIds, privacyValue = privacyValue)
            } else if (courseId != null) {
                val privacy = privacyValue ?: PrivacyValue.COURSE
                PostingContext.Course(courseId = courseId, privacyValue = privacy)
            } else if (schoolId != null) {
                PostingContext.School(schoolId = schoolId)
            } else {
                when (privacyValue) {
                    PrivacyValue.ME -> when (AppConfig.educationProduct) {
                        PrivacyLevel.PUBLIC -> PostingContext.Global(privacyValue = PrivacyValue.ME)
                        PrivacyLevel.EDUCATION -> PostingContext.EducationSolo
                    }
                    null -> null
                    else -> PostingContext.Global(privacyValue = privacyValue)
                }
            }
        }
}
