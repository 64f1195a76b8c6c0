// Stand-in for MPAndroidChart's LineData, which no registry serves here: the line data sets of a
// line chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData extends ChartData<LineDataSet> {
    public LineData(List<LineDataSet> dataSets) {
        super(dataSets);
    }
}
