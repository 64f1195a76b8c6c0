/*
 * Stores one boolean in a Bundle under a private key; a Bundle without the key reads as false.
 */
package com.garvira.android.ui

import android.os.Bundle

private const val DISMISS_ON_ONLY_ME = "dismiss_on_only_me"

/**
 * Whether a reading context selector closes itself once "Me" is the only context left.
 */
fun Bundle.putDismissOnOnlyMe(dismissOnOnlyMe: Boolean) = putBoolean(DISMISS_ON_ONLY_ME, dismissOnOnlyMe)

fun Bundle.shouldDismissOnOnlyMe(): Boolean = getBoolean(DISMISS_ON_ONLY_ME)
