package app.core

import com.garvira.android.models.PrivacyValue

/**
 * Represents the privacy level.
 *
 * PUBLIC - friends and everybody visibility
 * EDUCATION - classmates and schoolmates visibility
 */
enum class PrivacyLevel {
    /**
     * Declaration order gives PUBLIC ordinal 0 and EDUCATION ordinal 1; reordering changes
     * anything that relies on ordinals.
     */
    PUBLIC,
    EDUCATION;

    /**
     * Value sent to the API.
     * Returns null for PUBLIC, "EDUCATION" for EDUCATION.
     */
    val apiValue: String?
        get() = when (this) {
            // PUBLIC sends null, so the API request carries no level value at all rather than a
            // "PUBLIC" string.
            PUBLIC -> null
            EDUCATION -> "EDUCATION"
        }

    /**
     * Whether this is the PUBLIC level.
     */
    val isPublic: Boolean
        get() = this == PUBLIC

    /**
     * Whether this is the EDUCATION level.
     */
    val isEducation: Boolean
        get() = this == EDUCATION

    /**
     * Privacy value for this level.
     * Returns FRIENDS for PUBLIC, CLASSMATES for EDUCATION.
     */
    val privacyValue: PrivacyValue
        get() = when (this) {
            // The default privacy value for each level is always one of that level's
            // allowedPrivacyValues.
            PUBLIC -> PrivacyValue.FRIENDS
            EDUCATION -> PrivacyValue.CLASSMATES
        }

    /**
     * Whether requests at this level are class-scoped (EDUCATION only).
     */
    val isClassScoped: Boolean
        get() = this == EDUCATION

    /**
     * Whether this level is for education requests.
     */
    val isEducationOnly: Boolean
        get() = this == EDUCATION

    /**
     * Privacy values that can be toggled for this level.
     */
    val allowedPrivacyValues: List<PrivacyValue>
        get() = when (this) {
            // ME is the first entry for both levels; the other two entries differ by level.
            PUBLIC -> listOf(
                PrivacyValue.ME,
                PrivacyValue.FRIENDS,
                PrivacyValue.EVERYBODY
            )
            EDUCATION -> listOf(
                PrivacyValue.ME,
                PrivacyValue.CLASSMATES,
                PrivacyValue.SCHOOLMATES
            )
        }
}
