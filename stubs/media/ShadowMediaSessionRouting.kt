// Stand-in for the host's media session routing (the system's session records): on a device, what
// a MediaController sends (transport controls, commands) reaches the MediaSession's callback
// through the system; under Robolectric the session binders drop it. These shadows (registered in
// robolectric.properties) hand it to the callback of this process's session, on the session's
// handler. The app has one media session (the audiobook service's), so the session that took a
// callback last is the one a controller reaches.
package stubs.media

import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(MediaSession::class)
class ShadowRoutedMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        reflector(SessionReflector::class.java, session).setCallback(callback, handler)
        routes.remove(session)
        // With a null handler the platform session uses the calling thread's looper and throws
        // without one; here the main looper is used then.
        if (callback != null) routes[session] = callback to (handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper()))
    }

    @Implementation
    protected fun release() {
        routes.remove(session)
        reflector(SessionReflector::class.java, session).release()
    }

    @ForType(MediaSession::class)
    private interface SessionReflector {
        @Direct
        fun setCallback(callback: MediaSession.Callback?, handler: Handler?)

        @Direct
        fun release()
    }

    companion object {
        private val routes = LinkedHashMap<MediaSession, Pair<MediaSession.Callback, Handler>>()

        /** Runs [call] on the callback of the session, posted to its handler as the system does. */
        fun route(call: MediaSession.Callback.() -> Unit) {
            val (callback, handler) = routes.values.lastOrNull() ?: return
            handler.post { callback.call() }
        }

        @Resetter
        @JvmStatic
        fun resetRoutes() {
            routes.clear()
            ShadowMediaSession.reset()
        }
    }
}

@Implements(MediaController::class)
class ShadowRoutedMediaController : ShadowMediaController() {
    @Implementation
    protected fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) =
        ShadowRoutedMediaSession.route { onCommand(command, args, cb) }
}

/**
 * Only these transport controls are routed; others, such as fastForward, rewind and
 * sendCustomAction, still reach no callback.
 */
@Implements(MediaController.TransportControls::class)
class ShadowRoutedTransportControls {
    @Implementation
    protected fun play() = ShadowRoutedMediaSession.route { onPlay() }

    @Implementation
    protected fun pause() = ShadowRoutedMediaSession.route { onPause() }

    @Implementation
    protected fun stop() = ShadowRoutedMediaSession.route { onStop() }

    @Implementation
    protected fun seekTo(position: Long) = ShadowRoutedMediaSession.route { onSeekTo(position) }

    @Implementation
    protected fun skipToNext() = ShadowRoutedMediaSession.route { onSkipToNext() }

    @Implementation
    protected fun skipToPrevious() = ShadowRoutedMediaSession.route { onSkipToPrevious() }

    @Implementation
    protected fun skipToQueueItem(id: Long) = ShadowRoutedMediaSession.route { onSkipToQueueItem(id) }

    @Implementation
    protected fun playFromMediaId(mediaId: String, extras: Bundle?) =
        ShadowRoutedMediaSession.route { onPlayFromMediaId(mediaId, extras) }
}
