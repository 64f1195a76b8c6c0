// Stand-in for MPAndroidChart's BarBuffer, which no registry serves here: the left, top, right and
// bottom values of each bar of a data set, four floats a bar, scaled by the animation phases.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarBuffer {
    public float[] buffer;
    private int size;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private int dataSetIndex;
    private boolean inverted;
    private float barWidth = 1f;

    public BarBuffer(int size) {
        buffer = new float[size];
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void setDataSet(int index) {
        dataSetIndex = index;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /** The number of floats the last feed wrote. */
    public int size() {
        return size;
    }

    public void feed(IBarDataSet data) {
        int count = (int) Math.ceil(data.getEntryCount() * phaseX);
        count = Math.min(count, data.getEntryCount());
        // The array grows when too small, while MPAndroidChart's buffer keeps the size it was made
        // with.
        if (buffer.length < count * 4) {
            buffer = new float[count * 4];
        }
        size = 0;
        for (int i = 0; i < count; i++) {
            BarEntry entry = data.getEntryForIndex(i);
            // Stack values are not read: each entry gives one rectangle from getY, where
            // MPAndroidChart writes one rectangle per stack value.
            float y = entry.getY() * phaseY;
            float top = Math.max(y, 0f);
            float bottom = Math.min(y, 0f);
            if (inverted) {
                float swap = top;
                top = bottom;
                bottom = swap;
            }
            buffer[size++] = entry.getX() - barWidth / 2f;
            buffer[size++] = top;
            buffer[size++] = entry.getX() + barWidth / 2f;
            buffer[size++] = bottom;
        }
    }
}
