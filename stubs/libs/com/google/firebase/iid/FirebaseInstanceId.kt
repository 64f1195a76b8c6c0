// Stand-in for Firebase Instance ID (com.google.firebase.iid). The registry serves firebase-iid
// 21.1.0, but its getInstance() needs a FirebaseApp set up from a google-services configuration,
// which this app does not have, and throws without one. In this plain stand-in the device has no
// instance id registered with any server, so there is nothing to delete.
package com.google.firebase.iid

class FirebaseInstanceId private constructor() {
    /**
     * Returns at once; the library's blocks and may throw IOException.
     */
    fun deleteInstanceId() {}

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
