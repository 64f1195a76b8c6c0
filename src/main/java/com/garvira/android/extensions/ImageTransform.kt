/*
 * Picasso transformation that crops images to circles, recycling the source since a new bitmap is
 * returned; the key labels cached results.
 */
package com.garvira.android.extensions

import android.graphics.Bitmap

import com.squareup.picasso.Transformation

class ImageTransform : Transformation {
    override fun key(): String {
        return "PicassoCircleCropTransformation"
    }

    override fun transform(source: Bitmap): Bitmap {
        val result = source.cropToCircle()
        source.recycle()
        return result
    }
}
