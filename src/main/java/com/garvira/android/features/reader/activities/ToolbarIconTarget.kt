/*
 * Receives image loader callbacks for the reading-context toolbar icon: the placeholder, then the
 * loaded bitmap, replace that menu item's icon, found anew on each call. A failure only logs and
 * leaves the placeholder in place.
 */
package com.garvira.android.features.reader.activities

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.garvira.android.extensions.transform
import com.squareup.picasso.Target
import com.squareup.picasso.Picasso
import app.core.Logger
import com.garvira.android.R

class ToolbarIconTarget(private val activity: ReaderActivity) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        // A null bitmap, or no reading-context item in the current menu, leaves the icon
        // unchanged.
        if (bitmap == null) return
        (activity.menuItemsOf().find { it.itemId == R.id.action_reading_context } ?: return).icon = BitmapDrawable(
            activity.resources,
            bitmap.transform(0f, 0)
        )
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        Logger.error("Failed to load image for group in reader toolbar!")
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        // A null placeholder keeps the existing icon rather than clearing it.
        if (placeHolderDrawable == null) return
        (activity.menuItemsOf().find { it.itemId == R.id.action_reading_context } ?: return).icon = placeHolderDrawable
    }
}
