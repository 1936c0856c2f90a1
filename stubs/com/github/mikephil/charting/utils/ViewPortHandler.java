package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Stand-in for MPAndroidChart's ViewPortHandler: the chart's content area (inside the legend and
 * the axis labels), as last laid out; charts hand it to value formatters.
 */
public class ViewPortHandler {

    /**
     * Never sized here, unlike the library's, so always empty.
     */
    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
