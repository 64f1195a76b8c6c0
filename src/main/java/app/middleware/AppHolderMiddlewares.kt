/*
 * Exposes middlewares under the names the store's middleware list uses. Each function returns what
 * the named holder or factory gives, without wrapping it.
 */
package app.middleware

/**
 * app/core/AppHolder.kt lists the store's middlewares under these names; each is the middleware file
 * that does that part of the work.
 */
fun localNotificationsMiddleware() = SuMiddlewareHolder.middleware

fun setAppProgressMiddleware() = ReaderMiddlewareHolder.getMiddleware()

fun saveArticleProgressToDBMiddleware() = offlineMiddleware

fun saveFeedbackGeneratedOnDevice() = dictionaryMiddleware

fun audioBookPreviewMiddleware() = getAudioBookMiddleware()
