/*
 * Crops a bitmap to a circle whose diameter is its shorter side, with an optional ring border
 * drawn inside the edge.
 */
package com.garvira.android.extensions

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader

import kotlin.math.max
import kotlin.math.min

fun Bitmap.cropToCircle(borderWidth: Float = 0f, borderColor: Int = Color.TRANSPARENT): Bitmap {
    val minSide = Math.min(width, height)
    val output = Bitmap.createBitmap(minSide, minSide, config)

    val radius = minSide / 2f

    // Crop to square canvas, then apply circular mask
    val canvas = Canvas(output)
    val maskPaint = Paint().apply { isAntiAlias = true }
    val imageShader = BitmapShader(this, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    val shaderMatrix = Matrix()

    imageShader.getLocalMatrix(shaderMatrix)
    // Centers the image on the circle; for example, a 200x100 bitmap gives radius 50, an x shift
    // of -50 and a y shift of 0.
    shaderMatrix.setTranslate(
            min(0f, radius - width / 2),
            min(0f, radius - height / 2))
    imageShader.setLocalMatrix(shaderMatrix)

    maskPaint.shader = imageShader
    canvas.drawCircle(radius, radius, radius, maskPaint)

    if (borderWidth > 0f) {
        val borderPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = borderWidth
            color = borderColor
        }

        // A stroke straddles its path, so pulling the radius in by half the width keeps the border
        // inside the output; max stops very wide borders from giving a negative radius.
        canvas.drawCircle(radius, radius, max(0f, radius - borderWidth / 2f), borderPaint)
    }

    return output
}
