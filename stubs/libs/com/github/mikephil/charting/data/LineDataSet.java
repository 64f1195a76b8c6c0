// Stand-in for MPAndroidChart's LineDataSet, which no registry serves here: a line through its
// entries, straight or as horizontal bezier curves, with circles on the entries and an optional
// dash.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    /**
     * The library also has STEPPED and CUBIC_BEZIER.
     */
    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    private Mode mode = Mode.LINEAR;
    private List<Integer> circleColors = new ArrayList<>(Collections.singletonList(Color.rgb(140, 234, 255)));
    private int circleHoleColor = Color.WHITE;
    private float circleRadius = Utils.convertDpToPixel(8f);
    /**
     * 1 dp here; the library starts at 2.5 and clamps setLineWidth to 0 to 10 dp.
     */
    private float lineWidth = Utils.convertDpToPixel(1f);
    private int highLightColor = Color.rgb(255, 187, 115);
    private DashPathEffect dashPathEffect;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public List<Integer> getCircleColors() {
        return circleColors;
    }

    public void setCircleColors(List<Integer> colors) {
        circleColors = new ArrayList<>(colors);
    }

    public int getCircleHoleColor() {
        return circleHoleColor;
    }

    public void setCircleHoleColor(int color) {
        circleHoleColor = color;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    /** The radius is in dp. */
    public void setCircleRadius(float radius) {
        // The library ignores a radius below 1 dp; here any value is kept.
        circleRadius = Utils.convertDpToPixel(radius);
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** The width is in dp. */
    public void setLineWidth(float width) {
        lineWidth = Utils.convertDpToPixel(width);
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public DashPathEffect getDashPathEffect() {
        return dashPathEffect;
    }

    /** Dashes of lineLength (dp) with gaps of spaceLength (dp), starting at phase. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[]{Utils.convertDpToPixel(lineLength), Utils.convertDpToPixel(spaceLength)}, phase);
    }
}
