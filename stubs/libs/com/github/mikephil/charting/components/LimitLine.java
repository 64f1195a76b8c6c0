// Stand-in for MPAndroidChart's LimitLine, which no registry serves here: a horizontal line that a y
// axis draws at a fixed value.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

public class LimitLine extends ComponentBase {
    private final float limit;
    private int lineColor = Color.RED;
    private float lineWidth = Utils.convertDpToPixel(2f);

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** The width is in dp. */
    public void setLineWidth(float width) {
        // Not clamped here; the library limits the width to 0.2 to 12 dp before converting.
        lineWidth = Utils.convertDpToPixel(width);
    }
}
