/*
 * Builds an AppCompat alert dialog and returns it without showing it. The icon and message sit in
 * a custom inflated layout, while the title and buttons use the builder's own slots. For each
 * piece, a direct value wins over a resource ID, and an ID of 0 means none was given. A piece with
 * neither is left out.
 */
package com.garvira.android.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.garvira.android.R
import com.garvira.android.extensions.layoutInflater

/**
 * The layout is inflated with no parent, so its root layout params are ignored; setView attaches
 * it to the dialog instead.
 */
@SuppressLint("InflateParams")
fun createAlertDialog(
    context: Context,
    title: CharSequence? = null,
    @StringRes titleRes: Int = 0,
    icon: Drawable? = null,
    @DrawableRes iconRes: Int = 0,
    message: CharSequence? = null,
    @StringRes messageRes: Int = 0,
    positiveText: CharSequence? = null,
    positiveTextRes: Int = 0,
    onPositive: (() -> Unit)? = null,
    negativeText: CharSequence? = null,
    negativeTextRes: Int = 0,
    onNegative: (() -> Unit)? = null,
    isCancelable: Boolean = true,
): AlertDialog =
    AlertDialog.Builder(context).apply {
        if (title != null) {
            setTitle(title)
        } else if (titleRes != 0) {
            setTitle(titleRes)
        }
        val contentView = context.layoutInflater.inflate(R.layout.dialog_alert, null)
        contentView.findViewById<ImageView>(R.id.alert_icon).apply {
            if (icon != null) {
                setImageDrawable(icon)
            } else if (iconRes != 0) {
                setImageResource(iconRes)
            } else {
                // With no icon from either source, the view is removed from the layout rather than
                // left as an empty gap. The message view below follows the same rule.
                visibility = View.GONE
            }
        }
        contentView.findViewById<TextView>(R.id.alert_message).apply {
            if (message != null) {
                text = message
            } else if (messageRes != 0) {
                setText(messageRes)
            } else {
                visibility = View.GONE
            }
        }
        setView(contentView)
        if (positiveText != null) {
            // The click callback is optional, and the builder's button still dismisses the dialog
            // when it is null. The negative button works the same way.
            setPositiveButton(positiveText) { _, _ -> onPositive?.invoke() }
        } else if (positiveTextRes != 0) {
            setPositiveButton(positiveTextRes) { _, _ -> onPositive?.invoke() }
        }
        if (negativeText != null) {
            setNegativeButton(negativeText) { _, _ -> onNegative?.invoke() }
        } else if (negativeTextRes != 0) {
            setNegativeButton(negativeTextRes) { _, _ -> onNegative?.invoke() }
        }
        setCancelable(isCancelable)
    }.create()
