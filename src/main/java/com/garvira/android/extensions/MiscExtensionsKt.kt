/*
 * Thin aliases: each function forwards to one helper of this package under another name, receiver
 * form or argument order. Only a few, such as assertThread, toSortKey and removePunctuation, add
 * logic of their own.
 */
package com.garvira.android.extensions

import android.content.Context
import android.content.res.Resources
import androidx.annotation.DimenRes
import androidx.core.content.res.ResourcesCompat
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.models.TextContent
import com.garvira.android.models.User
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.Response

/*
 * Helpers of this package under the names and call forms their callers use.
 */
val Locale.primaryLanguage: String get() = asAcceptLanguage

fun primaryLanguage(locale: Locale): String = locale.asAcceptLanguage

/**
 * This and verifyThreadRules are two names for the same assertMainThread call.
 */
fun checkMainThread() = assertMainThread()

fun verifyThreadRules() = assertMainThread()

/** Runs [block] after checking that this is the main thread. */
inline fun <T> assertThread(block: () -> T): T {
    // The check comes first, so block is never started before it; because the function is inline,
    // block may also return from the caller.
    assertMainThread()
    return block()
}

fun <T> Call<T>.asDeferred(): Deferred<Response<T>> = awaitResponse()

suspend fun InputStream.copy(out: OutputStream): Long = cancellableCopyTo(out)

fun validateModels(controller: EpoxyController, models: List<EpoxyModel<*>>) = controller.validateUniqueIds(models)

/**
 * Renamed on the JVM so it does not clash with the getStackTraceString extension it calls.
 */
@JvmName("getStackTraceStringOf")
fun getStackTraceString(throwable: Throwable): String = throwable.getStackTraceString()

// Resources: ratios and sizes stored as dimensions.
fun Context.getDimensionFloat(@DimenRes id: Int): Float = ResourcesCompat.getFloat(resources, id)

/**
 * ResourcesCompat.getFloat expects a dimen declared with float format, not a size in dp.
 */
fun Resources.getFloatDimension(@DimenRes id: Int): Float = ResourcesCompat.getFloat(this, id)

fun Resources.getResourceDimension(@DimenRes id: Int): Float = getDimensionDp(id)

// Text: search results come with <em> marks, which these style or strip.
fun formatName(name: String): CharSequence = formatEmphasized(name)

fun formatTitle(title: String): CharSequence = formatEmphasized(title)

fun formatUsername(username: String): CharSequence = formatEmphasizedColored(username)

fun formatAuthorName(name: String): CharSequence = formatPrefixedUnderline(name)

fun String.toAnalyticsValue(): String = withoutApiFormatting()

/**
 * Lowercases with the device locale, so keys can differ by locale, e.g. "I" becomes a dotless "ı"
 * under Turkish.
 */
fun String.toSortKey(): String = removeDiacritics().lowercase(Locale.getDefault())

fun CharSequence.normalize(): String = removeDiacritics()

/** Drops punctuation marks, e.g. "l'été!" becomes "lété". */
fun String.removePunctuation(): String = replace(Regex("\\p{P}+"), "")

fun formatContent(content: List<TextContent>, context: Context): CharSequence = content.buildContentText(context)

/**
 * A null list formats as an empty one.
 */
fun List<TextContent>?.toFormattedText(context: Context): CharSequence = this.orEmpty().buildContentText(context)

fun List<TextContent>.toRichText(context: Context): CharSequence = buildContentText(context)

fun Resources.formatTimeRemaining(seconds: Long): String = formatDuration(this, seconds)

fun Context.format(teachers: List<User>?): CharSequence = formatTeachers(this, teachers)
