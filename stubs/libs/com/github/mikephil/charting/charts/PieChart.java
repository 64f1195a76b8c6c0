// Stand-in for MPAndroidChart's PieChart, which no registry serves here: draws the slices of its
// data set in proportion to their values, in the set's colours, around a hole.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends Chart<PieData> {
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawEntryLabels = true;
    private int transparentCircleAlpha = 100;
    private float holeRadius = 50f;
    private int holeColor = Color.WHITE;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    /** The alpha (0..255) of the ring drawn around the hole. */
    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    /** The hole's radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        RectF content = mViewPortHandler.getContentRect();
        float radius = Math.min(content.width(), content.height()) / 2f;
        float cx = content.centerX(), cy = content.centerY();
        float hole = radius * holeRadius / 100f;
        // Slices are drawn as a ring around the hole, so a transparent hole shows what is behind.
        float ringRadius = (radius + hole) / 2f;
        RectF oval = new RectF(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        slicePaint.setStyle(Paint.Style.STROKE);
        slicePaint.setStrokeWidth(radius - hole);
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.abs(set.getEntryForIndex(i).getValue());
        if (total <= 0f) return;
        float sweepTotal = 360f * mAnimator.getPhaseY();
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            // The set's slice space is not applied, so slices always touch, unlike in
            // MPAndroidChart.
            float sweep = Math.abs(entry.getValue()) / total * sweepTotal;
            slicePaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, false, slicePaint);
            double middle = Math.toRadians(angle + sweep / 2f);
            float lx = cx + (float) Math.cos(middle) * ringRadius;
            float ly = cy + (float) Math.sin(middle) * ringRadius;
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            // Labels are always black here, while MPAndroidChart's entry label colour can be set
            // and is white by default.
            mTextPaint.setColor(Color.BLACK);
            if (drawEntryLabels && entry.getLabel() != null) canvas.drawText(entry.getLabel(), lx, ly, mTextPaint);
            if (set.isDrawValuesEnabled()) {
                String value = set.getValueFormatter() != null ? set.getValueFormatter().getFormattedValue(entry.getValue()) : String.valueOf(entry.getValue());
                canvas.drawText(value, lx, ly + mTextPaint.getTextSize(), mTextPaint);
            }
            angle += sweep;
        }
        // A light ring of a tenth of the hole's radius lies over the inner edge of the slices.
        float ring = Math.min(radius, hole * 1.1f) - hole;
        slicePaint.setStrokeWidth(ring);
        slicePaint.setColor(Color.argb(transparentCircleAlpha, 255, 255, 255));
        canvas.drawCircle(cx, cy, hole + ring / 2f, slicePaint);
        slicePaint.setStyle(Paint.Style.FILL);
        slicePaint.setColor(holeColor);
        canvas.drawCircle(cx, cy, hole, slicePaint);
    }
}
