/*
 * Draws each entry as one bar from zero to its value, growing in with the animation phases.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Stand-in for MPAndroidChart's BarChart: each entry as a bar from zero to its value, 0.85 x units
 * wide and centred on its x, in its set's colour; the selected bar is shaded darker.
 */
public class BarChart extends BarLineChartBase<BarData> {

    /**
     * Fixed, unlike MPAndroidChart, where BarData.setBarWidth sets the width (0.85 by default).
     */
    private static final float BAR_WIDTH = 0.85f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xPadding() {
        return BAR_WIDTH / 2f;
    }

    @Override
    protected boolean includesZero() {
        return true;
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < visibleCount(set); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float y = e.getY() * phaseY;
                float left = toPxX(e.getX() - BAR_WIDTH / 2f);
                float right = toPxX(e.getX() + BAR_WIDTH / 2f);
                float top = toPxY(Math.max(y, 0f));
                float bottom = toPxY(Math.min(y, 0f));
                paint.setColor(set.getColor(j));
                canvas.drawRect(left, top, right, bottom, paint);
                if (highlighted != null && highlighted.getDataSetIndex() == i && highlighted.getX() == e.getX()) {
                    paint.setColor(Color.argb(100, 0, 0, 0));
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }
        }
    }
}
