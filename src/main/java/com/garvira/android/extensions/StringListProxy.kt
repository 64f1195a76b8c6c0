package com.garvira.android.extensions

import android.content.SharedPreferences
import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
private data class StringListProxy(val values: List<String>)

fun SharedPreferences.Editor.putStringList(key: String, values: List<String>): SharedPreferences.Editor =
    putString(key, Gson().toJson(StringListProxy(values)))

/** The list stored under [key]; [defaultValue] when none is stored or it can't be read. */
fun SharedPreferences.getStringList(key: String, defaultValue: List<String>): List<String> =
    getString(key, null)?.let { json ->
        runCatching { Gson().fromJson(json, StringListProxy::class.java)?.values }.getOrNull()
    } ?: defaultValue
