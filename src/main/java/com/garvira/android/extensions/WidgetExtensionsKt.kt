/*
 * Gives the package's view, drawable, bitmap, shimmer, dialog, popup, list and tab helpers the
 * extra names and receiver forms that the screens call. Almost every function is a one-line
 * forward, and several aliases share one target, such as setTextOrGone, cropToCircle or
 * configurePeekHeight, so changing a target changes all of its aliases at once. Where an extension
 * of the same name is declared in this file, the top-level form that takes the receiver as an
 * argument carries a @JvmName. Only setBackgroundCompat, the theme-attribute tint, the shimmer
 * stop and the shimmer callback hold logic of their own.
 */
package com.garvira.android.extensions

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Callback

/*
 * The view helpers of this package under the names and call forms the screens use.
 */

// Text: a null or blank value hides the view.
fun TextView.setTextOrHide(text: CharSequence?) = setTextOrGone(text)

/**
 * Without this name, both setTextOrHide functions would compile to the same static method taking a
 * TextView and a CharSequence.
 */
@JvmName("setTextOrHideOf")
fun setTextOrHide(textView: TextView, text: CharSequence?) = textView.setTextOrGone(text)

fun TextView.showText(text: CharSequence?) = setTextOrGone(text)

fun TextView.bindText(text: CharSequence?) = setTextOrGone(text)

fun TextView.applyText(text: CharSequence?) = setTextOrGone(text)

fun setTextValue(textView: TextView, text: CharSequence?) = textView.setTextOrGone(text)

fun TextView.setTextResource(@StringRes res: Int) = setTextResOrGone(res)

/** A null value shows the "not available" text and disables the view. */
fun TextView.setOptionalText(text: CharSequence?) = setTextOrDisable(text)

fun TextView.setDrawable(drawable: Drawable?) = setEndDrawable(drawable)

fun TextView.replaceStartDrawable(drawable: Drawable?) = setStartDrawable(drawable)

fun TextView.setIcon(drawable: Drawable?) = setStartDrawable(drawable)

fun CheckBox.setIcon(drawable: Drawable?) = setStartDrawable(drawable)

/**
 * This is the same debounced watcher as bindTextChanges, tied to the owner's lifecycleScope
 * instead of a scope passed in by the caller.
 */
fun EditText.onDebouncedTextChanged(owner: LifecycleOwner, onChanged: (CharSequence) -> Unit) =
    addDebouncedTextWatcher(owner.lifecycleScope, onChanged = onChanged)

fun View.setBackgroundCompat(drawable: Drawable?) {
    // A null drawable removes the background.
    background = drawable
}

// Drawables: each returns a tinted copy and leaves other users of the drawable untouched.
fun Drawable.tinted(@ColorInt color: Int): Drawable = tint(color)

fun Drawable.withTint(@ColorInt color: Int): Drawable = tint(color)

fun Drawable.tintDrawable(tintList: ColorStateList?): Drawable = applyTintList(tintList)

/** Tints with the color that the theme attribute [attr] resolves to in [context]. */
fun Drawable.tintDrawable(context: Context, @AttrRes attr: Int): Drawable {
    // Passing true makes resolveAttribute follow references to their final value; value.data is
    // then read as the color int.
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    return tint(value.data)
}

fun ActionBar.tintNavigationIcon(@DrawableRes indicator: Int, @ColorRes tint: Int) = applyTintedHomeIndicator(indicator, tint)

// Bitmaps: a circular crop with an optional border.
fun Bitmap.circleCrop(borderWidth: Float, borderColor: Int): Bitmap = cropToCircle(borderWidth, borderColor)

fun Bitmap.roundCorners(borderWidth: Float, borderColor: Int): Bitmap = cropToCircle(borderWidth, borderColor)

fun Bitmap.toIconBitmap(borderWidth: Float, borderColor: Int): Bitmap = cropToCircle(borderWidth, borderColor)

fun Bitmap.resize(borderWidth: Float, borderColor: Int): Bitmap = cropToCircle(borderWidth, borderColor)

fun Bitmap.tintBitmap(borderWidth: Float, borderColor: Int): Bitmap = cropToCircle(borderWidth, borderColor)

fun Bitmap.transform(borderWidth: Float, borderColor: Int): Bitmap = cropToCircle(borderWidth, borderColor)

// Shimmer placeholders: stopped once the content is there.
fun ShimmerFrameLayout?.stopShimmerEffect() {
    // Both calls are null-safe, so a layout that is already gone makes this a no-op; hideShimmer
    // also hides the shimmer overlay.
    this?.stopShimmer()
    this?.hideShimmer()
}

fun ShimmerFrameLayout?.finishShimmer() = stopShimmerEffect()

fun ShimmerFrameLayout?.finishLoading() = stopShimmerEffect()

@JvmName("stopShimmerOf")
fun stopShimmer(shimmer: ShimmerFrameLayout?) = shimmer.stopShimmerEffect()

/** An image load callback that stops the shimmer when the load ends, loaded or not. */
fun ShimmerFrameLayout?.createShimmerListener(): Callback = object : Callback {
    // The receiver may be null, and stopShimmerEffect then does nothing, so a callback made for a
    // missing layout has no effect.
    override fun onSuccess() = stopShimmerEffect()
    override fun onError(e: Exception?) = stopShimmerEffect()
}

@JvmName("createShimmerListenerOf")
fun createShimmerListener(shimmer: ShimmerFrameLayout?): Callback = shimmer.createShimmerListener()

// Dialogs and popups.
fun Dialog.configureDialog() = configurePeekHeight()

/**
 * configureDialog, setupDialog and expandDialog all run configurePeekHeight; they differ only in
 * name.
 */
fun Dialog.setupDialog() = configurePeekHeight()

fun Dialog.expandDialog() = configurePeekHeight()

@JvmName("setupDialogOf")
fun setupDialog(dialog: Dialog) = dialog.configurePeekHeight()

fun PopupWindow.applyDefaults() = configureDismissible()

fun PopupWindow.showAtAnchor(anchor: View, width: Int, height: Int) = showAnchored(anchor, width, height)

// Lists, tabs and spans.
fun ExtendedFloatingActionButton.hideOnScroll(recyclerView: RecyclerView) = attachShrinkOnScroll(recyclerView)

/**
 * tabSequence may yield null tabs; these are dropped, so callers get only non-null TabLayout.Tab
 * values.
 */
fun TabLayout.tabs(): Sequence<TabLayout.Tab> = tabSequence().filterNotNull()
