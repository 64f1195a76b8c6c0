package com.garvira.android.extensions

import android.content.Context
import com.garvira.android.app.MainApplication

/**
 * Fails if called before MainApplication.app has been set.
 */
fun getAppContext(): Context = MainApplication.app.applicationContext

/**
 * The application context as a property, read the same way as getAppContext().
 */
@get:JvmName("appContextValue") val appContext: Context get() = getAppContext()
