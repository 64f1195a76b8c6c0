package com.garvira.android.ui

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

import com.github.mikephil.charting.renderer.BarChartRenderer as b_2

import com.github.mikephil.charting.utils.Utils as i_2
import com.github.mikephil.charting.utils.ViewPortHandler as j_2

import kotlin.math.ceil

internal class RoundedBarChartRenderer(
    chart: b0.a_2,
    animator: v.a_2,
    viewPortHandler: j_2,
    private val radiusPx: Float,
) : b_2(
    chart,
    animator,
    viewPortHandler,
) {
    private val bounds = RectF()

    /**
     * Path with rounded top corners and square bottom corners. The radius is capped at half the
     * width and half the height: with radiusPx 8 on a 10x30 bar the arc radius becomes 5, and the
     * top becomes a single curve.
     */
    private fun buildRoundedPath(bounds: RectF): Path {
        val rectWidth = bounds.width()
        val rectHeight = bounds.height()
        val arcRadius = radiusPx.coerceAtMost(rectWidth / 2f).coerceAtMost(rectHeight / 2f)
        return Path().apply {
            moveTo(bounds.left, bounds.bottom)
            rLineTo(0f, -(rectHeight - arcRadius))
            rQuadTo(0f, -arcRadius, arcRadius, -arcRadius)
            // Skipped when the two corner arcs already meet, so the top edge never runs backwards.
            if (rectWidth > 2f * arcRadius) {
                rLineTo(rectWidth - 2f * arcRadius, 0f)
            }
            rQuadTo(arcRadius, 0f, arcRadius, arcRadius)
            rLineTo(0f, rectHeight - arcRadius)
            close()
        }
    }

    // Draws the bar shadows and the data set's bars, each bar as a path with rounded top corners.
    override fun j(c: Canvas, dataSet: c0.a_2, index: Int) {
        val trans = h.d(dataSet.t0())
        l.color = dataSet.o()
        l.strokeWidth = i_2.e(dataSet.w())
        val drawBorder = dataSet.w() > 0f
        val phaseX = b.d()
        val phaseY = b.e()

        if (h.a()) {
            k.color = dataSet.V()
            val barData = h.getBarData()
            val barWidth = barData.t()
            val barWidthHalf = barWidth / 2.0f
            // Only the first phaseX share of entries is shown during animation. For example, 10
            // entries at phaseX 0.35 gives ceil(3.5) = 4 bars.
            val visibleCount = ceil(dataSet.u0().toFloat().toDouble() * phaseX).toInt().coerceAtMost(dataSet.u0())
            for (i in 0 until visibleCount) {
                val x = dataSet.J(i).h()
                bounds.left = x - barWidthHalf
                bounds.right = x + barWidthHalf
                trans.m(bounds)
                // Bars left of the viewport are skipped. Entries are in x order, so the first bar
                // right of it ends the loop.
                if (!a_5.z(bounds.right)) continue
                if (!a_5.A(bounds.left)) break
                bounds.top = a_5.j()
                bounds.bottom = a_5.f()
                c.drawRoundRect(bounds, radiusPx, radiusPx, k)
            }
        }

        val buffer = j[index]
        buffer.b(phaseX, phaseY)
        buffer.g(index)
        buffer.h(h.e(dataSet.t0()))
        buffer.f(h.getBarData().t())
        buffer.e(dataSet)
        trans.h(buffer.b)
        val isSingleColor = dataSet.b0().size == 1
        // With one color the paint is set once; otherwise it is set per bar from the bar index j /
        // 4.
        if (isSingleColor) {
            this.c.color = dataSet.w0()
        }

        var j = 0
        // The buffer holds four floats per bar: left, top, right, bottom.
        while (j < buffer.c()) {
            if (!a_5.z(buffer.b[j + 2])) {
                j += 4
                continue
            }
            if (!a_5.A(buffer.b[j])) break
            if (!isSingleColor) {
                this.c.color = dataSet.P(j / 4)
            }
            if (dataSet.C() != null) {
                val gradient = dataSet.C()
                this.c.shader = LinearGradient(
                    buffer.b[j], buffer.b[j + 3],
                    buffer.b[j], buffer.b[j + 1],
                    gradient.b(), gradient.a(),
                    Shader.TileMode.MIRROR,
                )
            }
            // A per-bar gradient is applied after the data-set gradient and replaces it.
            if (dataSet.i0() != null) {
                val pos = j / 4
                this.c.shader = LinearGradient(
                    buffer.b[j], buffer.b[j + 3],
                    buffer.b[j], buffer.b[j + 1],
                    dataSet.B0(pos).b(), dataSet.B0(pos).a(),
                    Shader.TileMode.MIRROR,
                )
            }
            val barRect = RectF(
                buffer.b[j], buffer.b[j + 1],
                buffer.b[j + 2], buffer.b[j + 3],
            )
            val path = buildRoundedPath(barRect)
            c.drawPath(path, this.c)
            // The border stroke reuses the filled path, so it follows the rounded corners too.
            if (drawBorder) {
                c.drawPath(path, l)
            }
            j += 4
        }
    }
}
