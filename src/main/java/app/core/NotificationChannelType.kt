/*
 * Defines the notification channels and registers one of them with the system. Each constant maps
 * to a name string resource and a fixed channel id. createChannel does nothing below Android O;
 * ASSETS gets low importance and every other type gets default importance.
 */
package app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.garvira.android.R

enum class NotificationChannelType {
    ASSETS, AUDIO_BOOKS, SOCIAL, END_BOOK;

    fun createChannel(context: Context) {
        // NotificationChannel exists only from API 26, so on older versions this returns without
        // any effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getChannelId(),
                context.getString(
                    when (this) {
                        ASSETS -> R.string.assets_notification_channel_name
                        AUDIO_BOOKS -> R.string.audio_books_notification_channel_name
                        SOCIAL -> R.string.social_notification_channel_name
                        END_BOOK -> R.string.end_book_notification_channel_name
                    }
                ),
                if (this == ASSETS)
                    NotificationManager.IMPORTANCE_LOW
                else
                    NotificationManager.IMPORTANCE_DEFAULT
            )

            /**
             * Register the channel with the system; you can't change the importance
             * or other notification behaviors after this.
             */
            NotificationManagerCompat.from(context).createNotificationChannel(channel)

        }
    }

    /**
     * The system identifies a channel by this id, so changing a value creates a separate channel
     * rather than updating the old one. SOCIAL uses "Default".
     */
    fun getChannelId(): String {
        return when (this) {
            ASSETS -> "AssetsChannel"
            AUDIO_BOOKS -> "AudioBooks"
            SOCIAL -> "Default"
            END_BOOK -> "EndBook"
        }
    }
}
