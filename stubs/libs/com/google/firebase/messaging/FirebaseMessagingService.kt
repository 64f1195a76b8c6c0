// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging),
// which no registry serves here. FCM is a host push service; here no server pushes, and a message
// reaches the service as the intent that starts it: its string extras are the data, except
// "notification_title" and "notification_body", which make its notification. An intent with the
// NEW_TOKEN action hands its "token" extra to onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Both callbacks run here on the main thread, inside onStartCommand; the library's service
     * calls them on a background thread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == ACTION_NEW_TOKEN) {
            extras?.getString("token")?.let(::onNewToken)
        } else if (extras != null) {
            val strings = extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
            val title = strings["notification_title"]
            val body = strings["notification_body"]
            val notification = if (title != null || body != null) RemoteMessage.Notification(title, body) else null
            onMessageReceived(RemoteMessage(strings - "notification_title" - "notification_body", notification))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
