package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's Legend: the legend settings the code gives a chart (its own
 * entries, orientation, alignment, inside/outside, form size and spacing in dp). Without entries
 * of the code's, the chart shows one per data set (per slice on a pie chart). A horizontal legend
 * runs in rows along the bottom (or top); a vertical one is a column at the left or right side.
 */
public class Legend extends ComponentBase {

    /**
     * Only SQUARE exists here, while MPAndroidChart's LegendForm also has NONE, EMPTY, DEFAULT,
     * LINE and CIRCLE.
     */
    public enum LegendForm { SQUARE }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    /**
     * This lacks MPAndroidChart's CENTER value.
     */
    public enum LegendHorizontalAlignment { LEFT, RIGHT }

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    /**
     * This is the only position here, while MPAndroidChart offers many more, and setPosition
     * ignores any other.
     */
    public enum LegendPosition { RIGHT_OF_CHART_CENTER }

    private List<LegendEntry> custom;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private boolean drawInside;
    private float formSize = 8f;
    private float xEntrySpace = 6f;

    /** Shows these entries instead of the ones made from the data. */
    public void setCustom(List<LegendEntry> entries) {
        custom = new ArrayList<>(entries);
    }

    /** The code's own entries, or null. */
    public List<LegendEntry> getCustom() {
        return custom;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public LegendOrientation getOrientation() {
        return orientation;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    /** RIGHT_OF_CHART_CENTER: a column right of the chart, centred top to bottom. */
    public void setPosition(LegendPosition position) {
        if (position == LegendPosition.RIGHT_OF_CHART_CENTER) {
            orientation = LegendOrientation.VERTICAL;
            horizontalAlignment = LegendHorizontalAlignment.RIGHT;
            verticalAlignment = LegendVerticalAlignment.CENTER;
            drawInside = false;
        }
    }

    /** Inside: drawn over the chart; outside: the chart gives up the room the legend takes. */
    public void setDrawInside(boolean inside) {
        drawInside = inside;
    }

    public boolean isDrawInside() {
        return drawInside;
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public float getFormSize() {
        return formSize;
    }

    /** Space after each entry of a horizontal legend. */
    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }
}
