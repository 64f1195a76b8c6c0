/*
 * Lists the privacy levels content can carry and maps each one to drawable and string resources,
 * using 0 where a level has none. JSON conversion is delegated to EnumJsonAdapter through the
 * nested adapter class.
 */
package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter

import com.garvira.android.R

@com.google.gson.annotations.JsonAdapter(PrivacyValue.JsonAdapter::class)
enum class PrivacyValue {
    ME,
    FRIENDS,
    EVERYBODY,
    GROUP,
    CLASSMATES,
    COURSE,
    SCHOOLMATES,
    SCHOOL,
    UNKNOWN;

    /**
     * GROUP and UNKNOWN have no icon and yield 0, which is not a valid Android resource id.
     */
    val icon: Int
        get() = when (this) {
            ME -> R.drawable.icPrivacyMe
            FRIENDS -> R.drawable.icPrivacyFriends
            EVERYBODY -> R.drawable.icPrivacyEverybody
            CLASSMATES -> R.drawable.icPrivacyClassmates
            COURSE -> R.drawable.icPrivacyCourse
            SCHOOL -> R.drawable.icPrivacySchool
            SCHOOLMATES -> R.drawable.icPrivacySchoolmates
            GROUP, UNKNOWN -> 0
        }

    /**
     * Same mapping as icon but for the 20-size drawables; the else branch sends GROUP and UNKNOWN
     * to 0.
     */
    val icon20ResId: Int
        get() = when (this) {
            ME -> R.drawable.icPrivacyMe20
            FRIENDS -> R.drawable.icPrivacyFriends20
            EVERYBODY -> R.drawable.icPrivacyEverybody20
            CLASSMATES -> R.drawable.icPrivacyClassmates20
            COURSE -> R.drawable.icPrivacyCourse20
            SCHOOL -> R.drawable.icPrivacySchool20
            SCHOOLMATES -> R.drawable.icPrivacySchoolmates20
            else -> 0
        }

    /**
     * Every level except UNKNOWN has a label; UNKNOWN yields 0.
     */
    val labelId: Int
        get() = when (this) {
            ME -> R.string.labelMe
            FRIENDS -> R.string.labelFriends
            EVERYBODY -> R.string.labelEverybody
            GROUP -> R.string.labelGroup
            CLASSMATES -> R.string.labelClassmates
            COURSE -> R.string.labelCourse
            SCHOOLMATES -> R.string.labelSchoolmates
            SCHOOL -> R.string.labelSchool
            UNKNOWN -> 0
        }

    class JsonAdapter : EnumJsonAdapter<PrivacyValue>(PrivacyValue.values(), UNKNOWN)
}
