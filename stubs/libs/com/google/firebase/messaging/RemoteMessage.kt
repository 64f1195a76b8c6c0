// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging), which no
// registry serves here: a push message, its data map and its optional notification.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
