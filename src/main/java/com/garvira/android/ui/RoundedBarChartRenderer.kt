/*
 * Bar chart renderer that draws each bar as a path with rounded top corners and square bottom
 * corners, plus optional shadows and borders. drawDataSet fills the library's bar buffer and
 * converts it to pixels with the axis transformer. It then walks the buffer four floats per bar,
 * and buildRoundedPath turns each rectangle into the outline that is filled and stroked.
 */
package com.garvira.android.ui

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

import com.github.mikephil.charting.renderer.BarChartRenderer

import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

import kotlin.math.ceil

internal class RoundedBarChartRenderer(
    chart: BarDataProvider,
    animator: ChartAnimator,
    viewPortHandler: ViewPortHandler,
    private val radiusPx: Float,
) : BarChartRenderer(
    chart,
    animator,
    viewPortHandler,
) {
    private val bounds = RectF()

    private fun buildRoundedPath(bounds: RectF): Path {
        val rectWidth = bounds.width()
        val rectHeight = bounds.height()
        // The radius is capped at half the width and half the height so the corner curves never
        // overlap. For example, a 20 by 100 px bar with radiusPx 16 gets radius 10, so no straight
        // top segment is drawn and the two curves meet in the middle.
        val arcRadius = radiusPx.coerceAtMost(rectWidth / 2f).coerceAtMost(rectHeight / 2f)
        return Path().apply {
            // The outline runs from bottom-left up the left side, curves into the top, goes
            // across, curves down, then runs down the right side; close() adds the flat bottom.
            moveTo(bounds.left, bounds.bottom)
            rLineTo(0f, -(rectHeight - arcRadius))
            rQuadTo(0f, -arcRadius, arcRadius, -arcRadius)
            if (rectWidth > 2f * arcRadius) {
                rLineTo(rectWidth - 2f * arcRadius, 0f)
            }
            rQuadTo(arcRadius, 0f, arcRadius, arcRadius)
            rLineTo(0f, rectHeight - arcRadius)
            close()
        }
    }

    // Draws the bar shadows and the data set's bars, each bar as a path with rounded top corners.
    override fun drawDataSet(c: Canvas, dataSet: IBarDataSet, index: Int) {
        val trans = mChart.getTransformer(dataSet.axisDependency)
        mBarBorderPaint.color = dataSet.barBorderColor
        mBarBorderPaint.strokeWidth = Utils.convertDpToPixel(dataSet.barBorderWidth)
        val drawBorder = dataSet.barBorderWidth > 0f
        val phaseX = mAnimator.phaseX
        val phaseY = mAnimator.phaseY

        if (mChart.isDrawBarShadowEnabled) {
            mShadowPaint.color = dataSet.barShadowColor
            val barData = mChart.barData
            val barWidth = barData.barWidth
            val barWidthHalf = barWidth / 2.0f
            // Shadows follow the horizontal animation. With 7 entries and phaseX 0.5, ceil(3.5)
            // gives 4 shadows.
            val visibleCount = ceil(dataSet.entryCount.toFloat().toDouble() * phaseX).toInt().coerceAtMost(dataSet.entryCount)
            for (i in 0 until visibleCount) {
                val x = dataSet.getEntryForIndex(i).x
                bounds.left = x - barWidthHalf
                bounds.right = x + barWidthHalf
                // Only left and right are converted from values here. Top and bottom are then set
                // to the content edges, so each shadow spans the full plot height.
                trans.rectValueToPixel(bounds)
                if (!mViewPortHandler.isInBoundsLeft(bounds.right)) continue
                // The first shadow starting past the right edge ends the loop, so later entries
                // are assumed to lie further right.
                if (!mViewPortHandler.isInBoundsRight(bounds.left)) break
                bounds.top = mViewPortHandler.contentTop()
                bounds.bottom = mViewPortHandler.contentBottom()
                c.drawRoundRect(bounds, radiusPx, radiusPx, mShadowPaint)
            }
        }

        val buffer = mBarBuffers[index]
        buffer.setPhases(phaseX, phaseY)
        buffer.setDataSet(index)
        buffer.setInverted(mChart.isInverted(dataSet.axisDependency))
        buffer.setBarWidth(mChart.barData.barWidth)
        buffer.feed(dataSet)
        trans.pointValuesToPixel(buffer.buffer)
        val isSingleColor = dataSet.colors.size == 1
        if (isSingleColor) {
            mRenderPaint.color = dataSet.color
        }

        var j = 0
        while (j < buffer.size()) {
            // Each bar occupies four floats: left, top, right, bottom. Index j + 2 is the right
            // edge, so a bar is skipped only when it ends left of the viewport.
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) {
                j += 4
                continue
            }
            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) break
            if (!isSingleColor) {
                // j / 4 is the bar's index in the data set; for example, j = 8 gives color 2.
                mRenderPaint.color = dataSet.getColor(j / 4)
            }
            if (dataSet.gradientColor != null) {
                val gradient = dataSet.gradientColor
                mRenderPaint.shader = LinearGradient(
                    buffer.buffer[j], buffer.buffer[j + 3],
                    buffer.buffer[j], buffer.buffer[j + 1],
                    gradient.startColor, gradient.endColor,
                    Shader.TileMode.MIRROR,
                )
            }
            // When both a single gradient and per-bar gradients are set, this later assignment
            // decides the shader. Both run vertically between the bar's bottom and top.
            if (dataSet.gradientColors != null) {
                val pos = j / 4
                mRenderPaint.shader = LinearGradient(
                    buffer.buffer[j], buffer.buffer[j + 3],
                    buffer.buffer[j], buffer.buffer[j + 1],
                    dataSet.getGradientColor(pos).startColor, dataSet.getGradientColor(pos).endColor,
                    Shader.TileMode.MIRROR,
                )
            }
            val barRect = RectF(
                buffer.buffer[j], buffer.buffer[j + 1],
                buffer.buffer[j + 2], buffer.buffer[j + 3],
            )
            val path = buildRoundedPath(barRect)
            c.drawPath(path, mRenderPaint)
            // The border strokes the same rounded outline, so it follows the curved corners.
            if (drawBorder) {
                c.drawPath(path, mBarBorderPaint)
            }
            j += 4
        }
    }
}
