// Stand-in for MPAndroidChart's Chart, which no registry serves here: a view that holds its data,
// description, legend and x axis, lays out a content rectangle and draws into it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected final ChartAnimator mAnimator = new ChartAnimator(this::postInvalidate);
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected DataRenderer mRenderer;
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean touchEnabled = true;
    private float extraBottomOffset;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    /** Drops the data; the chart then draws nothing. */
    public void clear() {
        mData = null;
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public DataRenderer getRenderer() {
        return mRenderer;
    }

    public void setRenderer(DataRenderer renderer) {
        mRenderer = renderer;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public float getExtraBottomOffset() {
        return extraBottomOffset;
    }

    /** Extra space under the chart, in dp. */
    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = Utils.convertDpToPixel(offset);
    }

    public void animateX(int durationMillis, Easing.EasingFunction easing) {
        mAnimator.animateX(durationMillis, easing);
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        mAnimator.animateY(durationMillis, easing);
    }

    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingFunction easingX, Easing.EasingFunction easingY) {
        mAnimator.animateX(durationMillisX, easingX);
        mAnimator.animateY(durationMillisY, easingY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing at all is drawn, while MPAndroidChart draws its no-data text
        // instead.
        if (mData == null) return;
        float legendHeight = mLegend.isEnabled() ? mLegend.getTextSize() * 1.5f : 0f;
        mViewPortHandler.setContentRect(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - legendHeight - extraBottomOffset);
        drawChart(canvas);
        if (mLegend.isEnabled()) drawLegend(canvas, getHeight() - getPaddingBottom() - legendHeight * 0.3f);
        if (mDescription != null && mDescription.isEnabled() && mDescription.getText() != null) {
            applyTextStyle(mDescription.getTypeface(), mDescription.getTextSize(), mDescription.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - getPaddingRight(), mViewPortHandler.contentBottom(), mTextPaint);
        }
    }

    /** Draws the axes and data into the content rectangle, which it may first shrink. */
    protected abstract void drawChart(Canvas canvas);

    protected void applyTextStyle(android.graphics.Typeface typeface, float size, int color) {
        mTextPaint.setTypeface(typeface);
        mTextPaint.setTextSize(size);
        mTextPaint.setColor(color);
    }

    /** The custom entries, else one entry a labelled data set in its first colour. */
    private void drawLegend(Canvas canvas, float baseline) {
        // For a pie this gives one entry for the whole set, where MPAndroidChart lists each slice.
        List<LegendEntry> entries = mLegend.getCustomEntries();
        if (entries == null) {
            entries = new ArrayList<>();
            for (IDataSet<? extends Entry> set : mData.getDataSets()) {
                if (set.getLabel() != null) {
                    entries.add(new LegendEntry(set.getLabel(), Legend.LegendForm.SQUARE, 8f, 0f, null, set.getColor()));
                }
            }
        }
        applyTextStyle(mLegend.getTypeface(), mLegend.getTextSize(), mLegend.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        Paint formPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float x = getPaddingLeft();
        // Every form is drawn as a square in one left-aligned, unwrapped row, while MPAndroidChart
        // honours each entry's form and the legend's alignment and wrapping.
        for (LegendEntry entry : entries) {
            float formSize = Utils.convertDpToPixel(Float.isNaN(entry.formSize) ? 8f : entry.formSize);
            formPaint.setColor(entry.formColor);
            canvas.drawRect(x, baseline - formSize, x + formSize, baseline, formPaint);
            x += formSize + Utils.convertDpToPixel(5f);
            if (entry.label != null) {
                canvas.drawText(entry.label, x, baseline, mTextPaint);
                x += mTextPaint.measureText(entry.label);
            }
            x += mLegend.getXEntrySpace();
        }
    }
}
