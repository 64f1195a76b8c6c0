package com.garvira.android.extensions

import android.content.SharedPreferences
import com.google.gson.Gson

/** Stores the value as JSON written by a plain Gson, the way the state persistence reads it back. */
fun SharedPreferences.Editor.putJson(key: String, value: Any?): SharedPreferences.Editor =
    putString(key, Gson().toJson(value))

/** Stores an enum by its constant name. */
fun <T : Enum<T>> SharedPreferences.Editor.putEnum(key: String, value: T): SharedPreferences.Editor =
    putString(key, value.name)

/** The enum stored under [key], or [defaultValue] when none is stored or the name is unknown. */
inline fun <reified T : Enum<T>> SharedPreferences.getEnum(key: String, defaultValue: T): T =
    getString(key, null)?.let { name -> enumValues<T>().firstOrNull { it.name == name } } ?: defaultValue
