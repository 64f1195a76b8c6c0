/*
 * Context helpers for unit conversion, finding the hosting activity through wrapper contexts,
 * system services, web views, resources looked up by name, package info and Koin lookups. Many
 * exist twice, as a property and a function or as an extension and a plain function. The JvmName
 * annotations give the second form its own JVM name wherever both would compile to the same static
 * method.
 */
package com.garvira.android.extensions

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.webkit.WebView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import org.koin.core.context.GlobalContext

/** Density conversion: dp to pixels on this context's display. */
fun Context.dpToPx(dp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

@JvmName("dpToPxOf")
fun dpToPx(context: Context, dp: Float): Float = context.dpToPx(dp)

/**
 * scaledDensity includes the user's font size setting, e.g. 42 px at a scaledDensity of 2.625
 * gives 16 sp.
 */
fun Context.pxToSp(px: Float): Float = px / resources.displayMetrics.scaledDensity

fun Context.pxToSpInt(px: Int): Float = pxToSp(px.toFloat())

/** Unwraps the ContextWrapper chain down to the activity, or null when there is none. */
fun Context.findAppCompatActivity(): AppCompatActivity? = when (this) {
    is AppCompatActivity -> this
    is ContextWrapper -> baseContext?.findAppCompatActivity()
    else -> null
}

@JvmName("findAppCompatActivityOf")
fun findAppCompatActivity(context: Context?): AppCompatActivity? = context?.findAppCompatActivity()

/**
 * The same walk as findAppCompatActivity, but it stops at any FragmentActivity, which an
 * AppCompatActivity also is.
 */
fun Context.findFragmentActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext?.findFragmentActivity()
    else -> null
}

val Context.layoutInflater: LayoutInflater get() = LayoutInflater.from(this)

/**
 * The property above compiles to getLayoutInflater(Context), so this function needs another JVM
 * name.
 */
@JvmName("layoutInflaterOf")
fun Context.getLayoutInflater(): LayoutInflater = LayoutInflater.from(this)

/** The fragment manager of the activity behind this context; fails outside an activity. */
val Context.supportFragmentManager: FragmentManager
    get() = checkNotNull(findFragmentActivity()).supportFragmentManager

/**
 * Renamed on the JVM for the same reason as getLayoutInflater.
 */
@JvmName("supportFragmentManagerOf")
fun Context.getSupportFragmentManager(): FragmentManager = supportFragmentManager

val Context.displayMetrics: DisplayMetrics get() = resources.displayMetrics

/**
 * No JvmName is needed here because the property's getter compiles to getDisplayMetrics, a
 * different name.
 */
fun Context.displayMetrics(): DisplayMetrics = resources.displayMetrics

val Context.searchManager: SearchManager get() = getSystemService(Context.SEARCH_SERVICE) as SearchManager

@JvmName("searchManagerOf")
fun Context.getSearchManager(): SearchManager = searchManager

fun Context.copyToClipboard(text: CharSequence) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The text is used both as the clip's label and as its content.
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
}

/** A web view with JavaScript and DOM storage on, as the web screens and sign-in pages need. */
@SuppressLint("SetJavaScriptEnabled")
fun Context.createWebView(): WebView = WebView(this).apply {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
}

@JvmName("createWebViewOf")
fun createWebView(context: Context): WebView = context.createWebView()

/** The string resource of that name, or null when the app has none. */
fun Context.getStringResourceByName(name: String): String? =
    resources.getIdentifier(name, "string", packageName).takeIf { it != 0 }?.let { getString(it) }

@JvmName("getStringResourceByNameOf")
fun getStringResourceByName(context: Context, name: String): String? = context.getStringResourceByName(name)

/**
 * Returns 0 when no drawable has that name, since getIdentifier reports a missing resource that
 * way, so callers must check before using the result.
 */
@DrawableRes
fun getDrawableIdByName(context: Context, name: String): Int =
    context.resources.getIdentifier(name, "drawable", context.packageName)

/** The color as CSS "rgba(r, g, b, a)", for styles handed to the reader's web content. */
fun colorToRgbaString(context: Context, @ColorInt color: Int): String =
    "rgba(${android.graphics.Color.red(color)}, ${android.graphics.Color.green(color)}, " +
        "${android.graphics.Color.blue(color)}, ${android.graphics.Color.alpha(color) / 255.0})"

fun getAppVersionName(context: Context): String? =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName

@Suppress("DEPRECATION")
fun getAppVersionCode(context: Context): Long {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // From API 28 longVersionCode is read, which also holds versionCodeMajor in its upper 32 bits;
    // older devices widen the int versionCode.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
}

/** The binding of that type in the app's Koin container. */
inline fun <reified T : Any> inject(): T = GlobalContext.get().get()

/**
 * The same lookup as inject; both resolve through GlobalContext, so Koin must be started before
 * the first call.
 */
inline fun <reified T : Any> getKoinInstance(): T = GlobalContext.get().get()
