/*
 * Language lookups built on Locale, rebuilding the device's language list on every call.
 */
package com.garvira.android.extensions

import java.util.Locale

/**
 * Languages for the dictionary and translation screens, as language-only locales ("fr", not
 * "fr-CA") of those the device knows.
 */
object LanguageUtils {
    /**
     * Drops locales with an empty language, such as the root locale, and keeps the order in which
     * each language is first seen.
     */
    fun allLocales(): List<Locale> =
        Locale.getAvailableLocales()
            .map { it.language }
            .filter { it.isNotEmpty() }
            .distinct()
            .map { Locale(it) }

    /** The language-only locale of [tag], or null when the device knows no such language. */
    fun localeFromTag(tag: String): Locale? =
        Locale.forLanguageTag(tag).language.takeIf { it.isNotEmpty() }?.let { language ->
            allLocales().firstOrNull { it.language == language }
        }

    /**
     * Round-trips through the language tag, e.g. fr-CA comes back as fr when the device knows
     * French.
     */
    fun supportedLocale(locale: Locale): Locale? = localeFromTag(locale.toLanguageTag())

    /** The device language when it differs from the source language, English otherwise. */
    fun targetLanguageFor(sourceLanguageTag: String): String {
        val deviceLanguage = Locale.getDefault().language
        // E.g. a French source on a German device gives "de", while on a French device it gives
        // "en".
        return if (deviceLanguage != Locale.forLanguageTag(sourceLanguageTag).language) deviceLanguage else "en"
    }
}
