/*
 * Decides feature availability from the user's connections; a null user or list means no
 * connections.
 */
package com.garvira.android.models

fun User?.hasFeature(feature: Features): Boolean {
    val inGar = this?.connections?.contains("gar") ?: false
    val inEsiDoc = this?.connections?.contains("esidoc") ?: false

    // With only esidoc, TRADE is false, the rest true.
    return when (feature) {
        Features.TRADE -> !inGar && !inEsiDoc

        Features.CREATE_COURSE,
        Features.TERMS_OF_USE,
        Features.PRIVACY,
        Features.EMAIL_PASSWORD,
        Features.RECORD_AUDIO,
        Features.MAIL_TO,
        Features.NEWSLETTER,
        Features.APPS_LINK,
        Features.EXTERNAL_LINKS -> !inGar
    }
}

/**
 * Avoids a JVM signature clash with the extension.
 */
@JvmName("hasFeatureOf")
fun hasFeature(user: User?, feature: Features): Boolean = user.hasFeature(feature)
