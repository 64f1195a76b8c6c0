// Stand-in for MPAndroidChart's LineChart, which no registry serves here: draws each line data set
// as a path through its entries (straight, or horizontal bezier curves) with a circle on each entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.Transformer;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mRenderer = new DataRenderer(mAnimator, mViewPortHandler) {
            @Override
            public void drawData(Canvas c) {
                for (LineDataSet set : mData.getDataSets()) {
                    drawDataSet(c, set, mRenderPaint);
                }
            }
        };
    }

    private void drawDataSet(Canvas c, LineDataSet set, Paint paint) {
        int count = (int) Math.ceil(set.getEntryCount() * mAnimator.getPhaseX());
        if (count == 0) return;
        Transformer trans = getTransformer(set.getAxisDependency());
        float phaseY = mAnimator.getPhaseY();
        Path path = new Path();
        float prevX = 0f, prevY = 0f;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = trans.pixelX(e.getX());
            float y = trans.pixelY(e.getY() * phaseY);
            if (i == 0) {
                path.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float midX = (prevX + x) / 2f;
                path.cubicTo(midX, prevY, midX, y, x, y);
            } else {
                path.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }
        // A filled area under the line is never drawn, even where MPAndroidChart would draw one.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth());
        paint.setColor(set.getColor());
        paint.setPathEffect(set.getDashPathEffect());
        c.drawPath(path, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        // Circles and their holes are always drawn, whereas MPAndroidChart skips them when a set
        // turns them off.
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = trans.pixelX(e.getX());
            float y = trans.pixelY(e.getY() * phaseY);
            paint.setColor(set.getCircleColors().get(i % set.getCircleColors().size()));
            c.drawCircle(x, y, set.getCircleRadius(), paint);
            paint.setColor(set.getCircleHoleColor());
            c.drawCircle(x, y, set.getCircleRadius() / 2f, paint);
            if (set.isDrawValuesEnabled()) {
                String value = set.getValueFormatter() != null ? set.getValueFormatter().getFormattedValue(e.getY()) : String.valueOf(e.getY());
                // Value labels use whatever style the chart's text paint last had, not the set's
                // value text colour and size.
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                c.drawText(value, x, y - set.getCircleRadius() * 1.5f, mTextPaint);
            }
        }
    }
}
