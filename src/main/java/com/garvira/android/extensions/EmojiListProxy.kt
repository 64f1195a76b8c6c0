package com.garvira.android.extensions

import androidx.annotation.Keep

import com.garvira.android.features.reactions.EmojiLibrary

@Keep
private data class EmojiListProxy(val values: List<EmojiLibrary.ComplexEmoji>)
