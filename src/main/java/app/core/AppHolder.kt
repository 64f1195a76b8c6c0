/*
 * A singleton that serves as the app-wide AppComponent. It also holds the store middleware list,
 * and it reads the image loader, image cache and text-to-speech controller from
 * MainApplication.instance.
 */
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
import com.squareup.picasso.Picasso

/**
 * The app's shared objects, read as AppHolder.x and through AppComponent.
 */
object AppHolder : AppComponent {
/**
 * The entries that are factory calls run once, when AppHolder is first initialized. The other
 * entries are existing values used as they are.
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
 * Each read fetches from MainApplication.instance again. A null there throws IllegalStateException
 * with no message, so none of these three may be read before the application has set them.
 */
val imageLoader get() = MainApplication.instance.imageLoader ?: throw IllegalStateException()
val cache get() = MainApplication.instance.imageCache ?: throw IllegalStateException()
val ttsController get() = MainApplication.instance.ttsController ?: throw IllegalStateException()

    /** The app-wide Picasso, under the other names its callers use. */
    @JvmName("imageLoaderFunction") fun imageLoader(): Picasso = imageLoader
    /**
     * The JvmName annotations keep the two functions from clashing with the JVM getter generated
     * for the imageLoader property. Both return the same object and throw under the same
     * conditions.
     */
    @JvmName("imageLoaderGetter") fun getImageLoader(): Picasso = imageLoader
    /**
     * A third alias reading the same property.
     */
    val images: Picasso get() = imageLoader
}
