// Stand-in for MPAndroidChart's Legend, which no registry serves here: the row of labels under a
// chart, from the data sets' labels and colours or from a custom list.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class Legend extends ComponentBase {
    /**
     * Only SQUARE here; the library's LegendForm also has NONE, EMPTY, DEFAULT, CIRCLE and LINE.
     */
    public enum LegendForm { SQUARE }

    private List<LegendEntry> customEntries;
    private float xEntrySpace = Utils.convertDpToPixel(6f);

    public void setCustom(List<LegendEntry> entries) {
        customEntries = new ArrayList<>(entries);
    }

    /** The custom entries, or null when the legend follows the data sets. */
    public List<LegendEntry> getCustomEntries() {
        return customEntries;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    /** The space between two entries, in dp. */
    public void setXEntrySpace(float space) {
        xEntrySpace = Utils.convertDpToPixel(space);
    }
}
