/*
 * Stores complex emoji lists in SharedPreferences as JSON inside a wrapper object, so Gson reads
 * the element type from the field's declared type, which a bare List class token would lose.
 */
package com.garvira.android.extensions

import android.content.SharedPreferences
import androidx.annotation.Keep
import com.google.gson.Gson

import com.garvira.android.features.reactions.EmojiLibrary

@Keep
private data class EmojiListProxy(val values: List<EmojiLibrary.ComplexEmoji>)

fun SharedPreferences.Editor.putEmojiList(key: String, values: List<EmojiLibrary.ComplexEmoji>): SharedPreferences.Editor =
    putString(key, Gson().toJson(EmojiListProxy(values)))

/** The emojis stored under [key]; [defaultValue] when none are stored or they can't be read. */
fun SharedPreferences.getEmojiList(key: String, defaultValue: List<EmojiLibrary.ComplexEmoji>): List<EmojiLibrary.ComplexEmoji> =
    getString(key, null)?.let { json ->
        runCatching { Gson().fromJson(json, EmojiListProxy::class.java)?.values }.getOrNull()
    } ?: defaultValue
