// Stand-in for MPAndroidChart's BarLineChartBase, which no registry serves here: a chart with an x
// axis and a left and right y axis. It fits the axes to the data, draws their grid, labels (through
// their formatters) and limit lines, then has its renderer draw the data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer leftTransformer = new Transformer(mViewPortHandler);
    private final Transformer rightTransformer = new Transformer(mViewPortHandler);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean doubleTapToZoomEnabled = true;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? leftTransformer : rightTransformer;
    }

    /**
     * Always false, so no y axis is ever drawn inverted, while MPAndroidChart returns the axis's
     * inverted setting.
     */
    public boolean isInverted(YAxis.AxisDependency axis) {
        return false;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return doubleTapToZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    /** Half a bar on each side for bar charts, nothing for line charts. */
    protected float getXSpace() {
        return 0f;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        float xSpace = getXSpace();
        float xMin = mData.getXMin() - xSpace;
        float xMax = mData.getXMax() + xSpace;
        if (xMax <= xMin) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }
        mXAxis.calculate(xMin, xMax, 0f, 0f);
        fitYAxis(mAxisLeft);
        fitYAxis(mAxisRight);

        RectF content = mViewPortHandler.getContentRect();
        float left = content.left + labelWidth(mAxisLeft);
        float right = content.right - labelWidth(mAxisRight);
        float labelHeight = mXAxis.isEnabled() ? mXAxis.getTextSize() * 1.6f : 0f;
        float top = content.top + Utils.convertDpToPixel(8f);
        float bottom = content.bottom;
        if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) top += labelHeight; else bottom -= labelHeight;
        mViewPortHandler.setContentRect(left, top, right, bottom);
        leftTransformer.prepare(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum);
        rightTransformer.prepare(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum);

        drawYAxis(canvas, mAxisLeft, leftTransformer);
        drawYAxis(canvas, mAxisRight, rightTransformer);
        drawXAxis(canvas);
        if (mRenderer != null) mRenderer.drawData(canvas);
    }

    private void fitYAxis(YAxis axis) {
        float min = mData.getYMin(axis.getAxisDependency());
        float max = mData.getYMax(axis.getAxisDependency());
        if (Float.isNaN(min)) {
            min = 0f;
            max = 1f;
        }
        // Values that are all positive are drawn from 0.
        float bottomSpace = min >= 0f ? 0f : 0.1f;
        // The range always reaches 0 and both spaces are fixed at a tenth, whereas MPAndroidChart
        // takes the spaces from the axis's settings and does not force 0.
        axis.calculate(Math.min(min, 0f), max, bottomSpace, 0.1f);
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled()) return 0f;
        applyTextStyle(axis.getTypeface(), axis.getTextSize(), axis.getTextColor());
        float width = 0f;
        for (float value : axis.mEntries) width = Math.max(width, mTextPaint.measureText(axis.getFormattedLabel(value)));
        return width + Utils.convertDpToPixel(8f);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, Transformer trans) {
        if (!axis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        boolean isLeft = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        applyTextStyle(axis.getTypeface(), axis.getTextSize(), axis.getTextColor());
        mTextPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float labelX = isLeft ? content.left - Utils.convertDpToPixel(4f) : content.right + Utils.convertDpToPixel(4f);
        linePaint.setColor(axis.getGridColor());
        linePaint.setStrokeWidth(axis.getGridLineWidth());
        for (float value : axis.mEntries) {
            float y = trans.pixelY(value);
            if (axis.isDrawGridLinesEnabled()) canvas.drawLine(content.left, y, content.right, y, linePaint);
            canvas.drawText(axis.getFormattedLabel(value), labelX, y + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
        // The zero line takes the grid colour and width here, while MPAndroidChart has its own
        // zero line colour and width.
        if (axis.isDrawZeroLineEnabled() && axis.mAxisMinimum <= 0f && axis.mAxisMaximum >= 0f) {
            canvas.drawLine(content.left, trans.pixelY(0f), content.right, trans.pixelY(0f), linePaint);
        }
        // The axis line also takes the grid colour and width, where MPAndroidChart has separate
        // axis line settings.
        if (axis.isDrawAxisLineEnabled()) {
            float x = isLeft ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, linePaint);
        }
        // Only the line is drawn, without the label that MPAndroidChart draws for a limit line
        // when one is set.
        for (LimitLine line : axis.getLimitLines()) {
            linePaint.setColor(line.getLineColor());
            linePaint.setStrokeWidth(line.getLineWidth());
            float y = trans.pixelY(line.getLimit());
            canvas.drawLine(content.left, y, content.right, y, linePaint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        applyTextStyle(mXAxis.getTypeface(), mXAxis.getTextSize(), mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float labelY = bottom ? content.bottom + mTextPaint.getTextSize() * 1.3f : content.top - mTextPaint.getTextSize() * 0.4f;
        linePaint.setColor(mXAxis.getGridColor());
        linePaint.setStrokeWidth(mXAxis.getGridLineWidth());
        for (float value : mXAxis.mEntries) {
            float x = leftTransformer.pixelX(value);
            if (mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, content.top, x, content.bottom, linePaint);
            canvas.drawText(mXAxis.getFormattedLabel(value), x, labelY, mTextPaint);
        }
        // Limit lines added to the x axis are never drawn here, unlike in MPAndroidChart.
        if (mXAxis.isDrawAxisLineEnabled()) {
            float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, linePaint);
        }
    }
}
