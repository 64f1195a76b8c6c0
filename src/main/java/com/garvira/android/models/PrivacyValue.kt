package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter

import com.garvira.android.R.drawable as ResourceIdsC
import com.garvira.android.R.string as StringRes2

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
     * GROUP and UNKNOWN have no icon and yield 0, so callers must treat 0 as no drawable.
     */
    val icon: Int
        get() = when (this) {
            ME -> ResourceIdsC.icPrivacyMe
            FRIENDS -> ResourceIdsC.icPrivacyFriends
            EVERYBODY -> ResourceIdsC.icPrivacyEverybody
            CLASSMATES -> ResourceIdsC.icPrivacyClassmates
            COURSE -> ResourceIdsC.icPrivacyCourse
            SCHOOL -> ResourceIdsC.icPrivacySchool
            SCHOOLMATES -> ResourceIdsC.icPrivacySchoolmates
            GROUP, UNKNOWN -> 0
        }

    /**
     * Every value not listed, GROUP and UNKNOWN, yields 0.
     */
    val icon20ResId: Int
        get() = when (this) {
            ME -> ResourceIdsC.icPrivacyMe20
            FRIENDS -> ResourceIdsC.icPrivacyFriends20
            EVERYBODY -> ResourceIdsC.icPrivacyEverybody20
            CLASSMATES -> ResourceIdsC.icPrivacyClassmates20
            COURSE -> ResourceIdsC.icPrivacyCourse20
            SCHOOL -> ResourceIdsC.icPrivacySchool20
            SCHOOLMATES -> ResourceIdsC.icPrivacySchoolmates20
            else -> 0
        }

    /**
     * Only UNKNOWN lacks a label and yields 0.
     */
    val labelId: Int
        get() = when (this) {
            ME -> StringRes2.labelMe
            FRIENDS -> StringRes2.labelFriends
            EVERYBODY -> StringRes2.labelEverybody
            GROUP -> StringRes2.labelGroup
            CLASSMATES -> StringRes2.labelClassmates
            COURSE -> StringRes2.labelCourse
            SCHOOLMATES -> StringRes2.labelSchoolmates
            SCHOOL -> StringRes2.labelSchool
            UNKNOWN -> 0
        }

    /**
     * Values the enum does not know deserialize to UNKNOWN rather than failing.
     */
    class JsonAdapter : EnumJsonAdapter<PrivacyValue>(PrivacyValue.values(), UNKNOWN)
}
