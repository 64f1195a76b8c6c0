// Stand-in for MPAndroidChart's ViewPortHandler, which no registry serves here: the rectangle of
// the chart view that the data is drawn in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public void setContentRect(float left, float top, float right, float bottom) {
        contentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public float contentTop() {
        return contentRect.top;
    }

    public float contentBottom() {
        return contentRect.bottom;
    }

    /** Whether a point at x is not left of the content (one pixel of tolerance). */
    public boolean isInBoundsLeft(float x) {
        return x + 1f >= contentRect.left;
    }

    /** Whether a point at x is not right of the content (one pixel of tolerance). */
    public boolean isInBoundsRight(float x) {
        // The library's version first truncates x to two decimals; this one compares x as given.
        return x - 1f <= contentRect.right;
    }
}
