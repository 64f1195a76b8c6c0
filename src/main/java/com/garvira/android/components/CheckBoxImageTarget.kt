/*
 * Picasso target that puts the placeholder and then the loaded bitmap onto the check box as its
 * icon through setIcon; a failed load leaves the current icon unchanged.
 */
package com.garvira.android.components

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.CheckBox
import com.garvira.android.extensions.setIcon
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

internal class CheckBoxImageTarget(private val checkBox: CheckBox) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        // The bitmap is wrapped with the check box's resources so the drawable is scaled for the
        // screen density.
        checkBox.setIcon(BitmapDrawable(checkBox.resources, bitmap))
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable) {
        checkBox.setIcon(placeHolderDrawable)
    }
}
