// Stand-in for MPAndroidChart's ChartData, which no registry serves here: the data sets a chart
// shows, and their x and y extremes.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected final List<T> mDataSets;

    public ChartData(List<T> dataSets) {
        mDataSets = new ArrayList<>(dataSets);
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) min = Math.min(min, set.getEntryForIndex(i).getX());
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) max = Math.max(max, set.getEntryForIndex(i).getX());
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    /** The smallest y of the sets drawn against [axis], or NaN when they have no entries. */
    public float getYMin(YAxis.AxisDependency axis) {
        // Here and in getYMax, an axis that no set uses gives NaN; the library then returns the
        // other axis's extreme.
        float min = Float.NaN;
        for (T set : mDataSets) {
            if (set.getAxisDependency() != axis) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                float y = set.getEntryForIndex(i).getY();
                min = Float.isNaN(min) ? y : Math.min(min, y);
            }
        }
        return min;
    }

    /** The largest y of the sets drawn against [axis], or NaN when they have no entries. */
    public float getYMax(YAxis.AxisDependency axis) {
        float max = Float.NaN;
        for (T set : mDataSets) {
            if (set.getAxisDependency() != axis) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                float y = set.getEntryForIndex(i).getY();
                max = Float.isNaN(max) ? y : Math.max(max, y);
            }
        }
        return max;
    }
}
