// Stand-in for Firebase Analytics (com.google.firebase.analytics), which no registry serves here:
// a host analytics service. This plain stand-in records the logged events and the current screen in
// memory and sends nothing.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    internal val events = mutableListOf<Pair<String, Bundle?>>()
    internal var currentScreen: String? = null

    fun logEvent(name: String, params: Bundle?) {
        events += name to params
    }

    /**
     * The activity and class override are ignored; Firebase takes the screen class from them.
     */
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        currentScreen = screenName
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
