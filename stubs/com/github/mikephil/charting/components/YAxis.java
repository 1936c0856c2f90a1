package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis: a value axis on the left or right of the chart. Its range
 * is the data range with a tenth more room above and below (none past a zero edge), unless it is
 * made to start at zero; labels go on round steps (1, 2 or 5 times a power of ten).
 */
public class YAxis extends AxisBase {

    /**
     * MPAndroidChart's AxisDependency also has RIGHT.
     */
    public enum AxisDependency { LEFT }

    public void setStartAtZero(boolean startAtZero) {
        if (startAtZero) {
            setAxisMinimum(0f);
        } else {
            resetAxisMinimum();
        }
    }

    @Override
    public void calculate(float dataMin, float dataMax, float zoom) {
        float room = (dataMax - dataMin) / 10f;
        super.calculate(dataMin == 0f ? 0f : dataMin - room, dataMax == 0f ? 0f : dataMax + room, zoom);
    }

    @Override
    protected float labelInterval(float span) {
        double raw = span / getLabelCount();
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double r = raw / magnitude;
        return (float) ((r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10) * magnitude);
    }
}
