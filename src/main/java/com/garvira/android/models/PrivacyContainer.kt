package com.garvira.android.models

/**
 * Wraps any value with a privacy setting that defaults to ME.
 */
data class PrivacyContainer<T>(val privacy: PrivacyValue = PrivacyValue.ME, val value: T)
