/*
 * Keeps a tracking id in SharedPreferences under tracking_id. createTrackingId reuses the stored
 * id or stores a new random UUID. The returned store keeps the id in memory and writes it back
 * whenever it changes, including through refreshTrackingId.
 */
package app.core

import android.content.SharedPreferences
import androidx.annotation.AnyThread
import java.util.UUID

/**
 * Tracking id storage and rotation.
 */
interface TrackingIdStore {

    @AnyThread
    fun refreshTrackingId()

    @get:AnyThread
    val trackingId: String

    companion object TrackingIdFactory {

        fun createTrackingId(preferences: SharedPreferences): TrackingIdStore {
            var trackingId = preferences.getString(PrefsTrackingIdStore.prefsKey, null)
            if (trackingId == null) {
                trackingId = generateUuid()
                // apply() writes asynchronously, so the id is returned without waiting for the
                // disk write.
                preferences.edit().putString(PrefsTrackingIdStore.prefsKey, trackingId).apply()
            }
            return PrefsTrackingIdStore(trackingId, preferences)
        }

        fun generateUuid(): String {
            val uuid = UUID.randomUUID().toString()
            return uuid
        }

        private class PrefsTrackingIdStore(
            trackingId: String,
            private val preferences: SharedPreferences
        ) : TrackingIdStore {

            override var trackingId = trackingId
                set(value) {
                    // Locks on the store instance and writes only when the value differs, so
                    // assigning the same id causes no write.
                    synchronized(this) {
                        if (field != value) {
                            field = value
                            preferences.edit().putString(prefsKey, value).apply()
                        }
                    }
                }

            override fun refreshTrackingId() {
                // Assigns through the setter, so the new UUID is persisted as well.
                trackingId = generateUuid()
            }

            companion object {
                const val prefsKey = "tracking_id"
            }
        }
    }
}
