package app.core

import app.middleware.appMiddleware
import app.middleware.audioBookPreviewMiddleware
import app.middleware.getAudioMiddleware as audioMiddleware
import app.middleware.authMiddleware
import app.middleware.localNotificationsMiddleware
import app.middleware.saveArticleProgressToDBMiddleware
import app.middleware.saveFeedbackGeneratedOnDevice
import app.middleware.setAppProgressMiddleware
import com.garvira.android.app.MainApplication

/**
 * Middlewares run in list order, so moving an entry changes which ones see an action first.
 */
val middlewares = listOf(
    appMiddleware,
    StatePersistence.middleware,
    authMiddleware,
    localNotificationsMiddleware(),
    setAppProgressMiddleware(),
    audioMiddleware(),
    FeedbackController.middleware,
    saveArticleProgressToDBMiddleware(),
    saveFeedbackGeneratedOnDevice(),
    audioBookPreviewMiddleware()
)

/**
 * Throws IllegalStateException with no message when the application field is still null, for
 * example before it is set up.
 */
val settings get() = MainApplication.instance.imageLoader ?: throw IllegalStateException()
val cache get() = MainApplication.instance.imageCache ?: throw IllegalStateException()
val sessionStore get() = MainApplication.instance.appHelper ?: throw IllegalStateException()
