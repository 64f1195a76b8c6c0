// Stand-in for MPAndroidChart's BarData, which no registry serves here: bar data sets, the bar width
// (in x units) and the grouping of bars of several sets side by side.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Arrays;
import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f;

    public BarData(IBarDataSet... dataSets) {
        this(Arrays.asList(dataSets));
    }

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * Moves the i-th bar of every set into group i, which starts at fromX + i * group width: the
     * sets' bars side by side, barSpace around each bar and groupSpace around each group.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // Unlike the library, there is no exception for fewer than two sets and no
        // notifyDataChanged afterwards; the extremes are computed on each call anyway.
        float slot = barWidth + barSpace;
        float groupWidth = mDataSets.size() * slot + groupSpace;
        for (int j = 0; j < mDataSets.size(); j++) {
            IBarDataSet set = mDataSets.get(j);
            for (int i = 0; i < set.getEntryCount(); i++) {
                float groupStart = fromX + i * groupWidth + groupSpace / 2f;
                set.getEntryForIndex(i).setX(groupStart + j * slot + slot / 2f);
            }
        }
    }
}
