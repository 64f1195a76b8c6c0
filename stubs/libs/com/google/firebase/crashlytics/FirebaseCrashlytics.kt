// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), which no registry serves here:
// a host crash-reporting service. This plain stand-in keeps the breadcrumb lines in memory and sends
// nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    internal val lines = mutableListOf<String>()

    // The app logs from its request threads too, as the real service allows.
    @Synchronized
    fun log(message: String) {
        lines += message
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
