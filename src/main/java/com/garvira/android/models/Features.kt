/*
 * Names app features as plain enum constants with no attached data.
 */
package com.garvira.android.models

enum class Features {
    TRADE,
    CREATE_COURSE,
    TERMS_OF_USE,
    PRIVACY,
    EMAIL_PASSWORD,
    RECORD_AUDIO,
    MAIL_TO,
    NEWSLETTER,
    APPS_LINK,
    EXTERNAL_LINKS
}
