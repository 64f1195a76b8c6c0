// Stand-in for MPAndroidChart's BarChartRenderer, which no registry serves here: draws each bar data
// set as plain rectangles (with its gradients and shadows where set), then the values over the bars.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChartRenderer extends DataRenderer {
    protected final BarDataProvider mChart;
    protected BarBuffer[] mBarBuffers = new BarBuffer[0];
    protected final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mBarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mShadowPaint.setStyle(Paint.Style.FILL);
        mBarBorderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        if (mBarBuffers.length != data.getDataSets().size()) {
            mBarBuffers = new BarBuffer[data.getDataSets().size()];
        }
        for (int i = 0; i < mBarBuffers.length; i++) {
            IBarDataSet set = data.getDataSets().get(i);
            // Sized at four floats per entry, with no room for stacked bars; the library allocates
            // in initBuffers and multiplies by the stack size.
            if (mBarBuffers[i] == null || mBarBuffers[i].buffer.length < set.getEntryCount() * 4) {
                mBarBuffers[i] = new BarBuffer(set.getEntryCount() * 4);
            }
            if (set.getEntryCount() > 0) {
                drawDataSet(c, set, i);
            }
        }
        drawValues(c, data);
    }

    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float barWidthHalf = mChart.getBarData().getBarWidth() / 2f;

        if (mChart.isDrawBarShadowEnabled()) {
            mShadowPaint.setColor(dataSet.getBarShadowColor());
            RectF bounds = new RectF();
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                float x = dataSet.getEntryForIndex(i).getX();
                bounds.set(x - barWidthHalf, 0f, x + barWidthHalf, 0f);
                trans.rectValueToPixel(bounds);
                bounds.top = mViewPortHandler.contentTop();
                bounds.bottom = mViewPortHandler.contentBottom();
                c.drawRect(bounds, mShadowPaint);
            }
        }

        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(mAnimator.getPhaseX(), mAnimator.getPhaseY());
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.feed(dataSet);
        trans.pointValuesToPixel(buffer.buffer);

        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));
        for (int j = 0; j < buffer.size(); j += 4) {
            float left = buffer.buffer[j], top = buffer.buffer[j + 1], right = buffer.buffer[j + 2], bottom = buffer.buffer[j + 3];
            if (!mViewPortHandler.isInBoundsLeft(right)) continue;
            if (!mViewPortHandler.isInBoundsRight(left)) break;
            mRenderPaint.setColor(dataSet.getColor(j / 4));
            mRenderPaint.setShader(null);
            GradientColor gradient = dataSet.getGradientColors() != null ? dataSet.getGradientColor(j / 4) : dataSet.getGradientColor();
            if (gradient != null) {
                mRenderPaint.setShader(new LinearGradient(left, bottom, left, top,
                        gradient.getStartColor(), gradient.getEndColor(), Shader.TileMode.MIRROR));
            }
            c.drawRect(left, top, right, bottom, mRenderPaint);
            if (dataSet.getBarBorderWidth() > 0f) {
                c.drawRect(left, top, right, bottom, mBarBorderPaint);
            }
        }
        mRenderPaint.setShader(null);
    }

    /** Each value of the sets that draw values, formatted by their formatter, over its bar. */
    private void drawValues(Canvas c, BarData data) {
        // A fixed 9 dp size and the paint's default colour; the library uses each set's value text
        // size and colour.
        mValuePaint.setTextSize(Utils.convertDpToPixel(9f));
        // Values are drawn without the library's isDrawingValuesAllowed check on the visible entry
        // count.
        for (IBarDataSet set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            for (int i = 0; i < set.getEntryCount(); i++) {
                float x = set.getEntryForIndex(i).getX();
                // The label shows the value scaled by the animation phase; the library formats the
                // entry's unscaled y.
                float y = set.getEntryForIndex(i).getY() * mAnimator.getPhaseY();
                String text = set.getValueFormatter() != null ? set.getValueFormatter().getFormattedValue(y) : String.valueOf(y);
                // There is no viewport bounds check here, and getFormattedValue is used rather
                // than the library's getBarLabel.
                c.drawText(text, trans.pixelX(x), trans.pixelY(y) - Utils.convertDpToPixel(4f), mValuePaint);
            }
        }
    }
}
