// Stand-in for MPAndroidChart's AxisBase, which no registry serves here: an axis's range, the label
// values it shows between its minimum and maximum, their formatter, and its grid and limit lines.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int labelCount = 6;
    private float granularity = 0f;
    private int gridColor = Color.GRAY;
    private float gridLineWidth = 1f;
    private Float customMinimum;
    private Float customMaximum;
    private final List<LimitLine> limitLines = new ArrayList<>();

    /** The range and label values computed for the current data. */
    public float mAxisMinimum;
    public float mAxisMaximum;
    public float[] mEntries = new float[0];

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getAxisLabel(value, this);
        }
        // Without a formatter, whole values print with no decimals and others with one, while
        // MPAndroidChart's default formatter takes its digits from the label step.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.getDefault(), "%.1f", value);
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    /** How many labels to aim at; this stand-in treats [force] as false. */
    public void setLabelCount(int count, boolean force) {
        // There is no upper bound here, while MPAndroidChart keeps the count within 2 to 25.
        labelCount = Math.max(2, count);
    }

    public float getGranularity() {
        return granularity;
    }

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public float getGridLineWidth() {
        return gridLineWidth;
    }

    public void setGridLineWidth(float width) {
        gridLineWidth = Utils.convertDpToPixel(width);
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMinimum(float min) {
        customMinimum = min;
        mAxisMinimum = min;
    }

    public void resetAxisMinimum() {
        customMinimum = null;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setAxisMaximum(float max) {
        customMaximum = max;
        mAxisMaximum = max;
    }

    public void resetAxisMaximum() {
        customMaximum = null;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    /**
     * Sets the range from the data's minimum and maximum (a set minimum or maximum wins, else a
     * share of the range is added below and above), then the label values: multiples of a round
     * step (1, 2 or 5 times a power of ten, at least the granularity) inside the range.
     */
    public void calculate(float dataMin, float dataMax, float spaceBottom, float spaceTop) {
        float range = Math.abs(dataMax - dataMin);
        if (range == 0f) {
            range = Math.max(1f, Math.abs(dataMax));
        }
        mAxisMinimum = customMinimum != null ? customMinimum : dataMin - range * spaceBottom;
        mAxisMaximum = customMaximum != null ? customMaximum : dataMax + range * spaceTop;
        if (mAxisMaximum <= mAxisMinimum) {
            mAxisMaximum = mAxisMinimum + 1f;
        }

        double rawStep = (mAxisMaximum - mAxisMinimum) / (double) labelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double step = magnitude;
        for (double factor : new double[]{1, 2, 5, 10}) {
            step = factor * magnitude;
            if (step >= rawStep) break;
        }
        if (granularity > 0 && step < granularity) {
            step = granularity;
        }
        List<Float> values = new ArrayList<>();
        for (double v = Math.ceil(mAxisMinimum / step) * step; v <= mAxisMaximum + step * 1e-6; v += step) {
            values.add((float) v);
        }
        mEntries = new float[values.size()];
        for (int i = 0; i < mEntries.length; i++) {
            mEntries[i] = values.get(i);
        }
    }
}
