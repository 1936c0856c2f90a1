package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Stand-in for MPAndroidChart's AxisBase: an axis's settings (label formatter, grid lines, axis
 * line, labels, label count, fixed minimum/maximum, space before the minimum) and the range and
 * label positions that calculate() works out from the data.
 */
public abstract class AxisBase extends ComponentBase {

    private IAxisValueFormatter valueFormatter;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private boolean centerAxisLabels;
    private int labelCount = 6;
    private Float customMinimum;
    private Float customMaximum;
    private float spaceMin;
    private float axisMinimum;
    private float axisMaximum;
    private float interval = 1f;
    private float[] labelValues = new float[0];

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The code's formatter, or plain numbers with up to two decimals. */
    public IAxisValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            return new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return new DecimalFormat("###,###,##0.##").format(value);
                }
            };
        }
        return valueFormatter;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** Centred labels sit in the middle between two grid lines instead of on them. */
    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    /** About how many labels the axis shows over its whole range. */
    public void setLabelCount(int count) {
        // The count is only kept at one or more, while MPAndroidChart clamps it to between 2 and
        // 25.
        labelCount = Math.max(1, count);
    }

    protected int getLabelCount() {
        return labelCount;
    }

    public void setAxisMinimum(float min) {
        customMinimum = min;
    }

    protected void resetAxisMinimum() {
        customMinimum = null;
    }

    public void setAxisMaximum(float max) {
        customMaximum = max;
    }

    /** Extra room below the minimum, in axis units. */
    public void setSpaceMin(float space) {
        spaceMin = space;
    }

    /**
     * Works out the range (the data range, unless the code fixed a minimum or maximum, less the
     * space before the minimum) and the label positions, one per interval, for the given zoom.
     */
    public void calculate(float dataMin, float dataMax, float zoom) {
        // The space is subtracted even from a fixed minimum, while MPAndroidChart applies spaceMin
        // only when no minimum was set.
        float min = (customMinimum != null ? customMinimum : dataMin) - spaceMin;
        float max = customMaximum != null ? customMaximum : dataMax;
        if (max <= min) {
            max = max + 1f;
            min = min - 1f;
        }
        axisMinimum = min;
        axisMaximum = max;
        interval = labelInterval((max - min) / Math.max(1f, zoom));
        long first = (long) Math.ceil(min / interval);
        long last = (long) Math.floor(max / interval);
        int count = (int) Math.max(0, Math.min(1000, last - first + 1));
        labelValues = new float[count];
        for (int i = 0; i < count; i++) {
            labelValues[i] = (first + i) * interval;
        }
    }

    /** The distance between labels for a visible span. */
    protected abstract float labelInterval(float span);

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getInterval() {
        return interval;
    }

    public float[] getLabelValues() {
        return labelValues;
    }
}
