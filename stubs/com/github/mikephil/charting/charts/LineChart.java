/*
 * Draws each set as straight segments in its first colour and always draws circles, ignoring the
 * set's mode (such as cubic), its fill and its draw-circles flag.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Stand-in for MPAndroidChart's LineChart: each data set as a line through its points, with a
 * circle on each point; the selected point gets cross lines in its set's highlight colour.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return data;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            int count = visibleCount(set);
            Path path = new Path();
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                float x = toPxX(e.getX());
                float y = toPxY(e.getY() * phaseY);
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * density);
            paint.setColor(set.getColor(0));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            float radius = set.getCircleRadius() * density;
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                float x = toPxX(e.getX());
                float y = toPxY(e.getY() * phaseY);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    // Always white here, unlike the library, which uses the set's circle hole
                    // colour.
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, radius / 2f, paint);
                }
            }
        }
        ILineDataSet selected = highlighted == null ? null : data.getDataSetByIndex(highlighted.getDataSetIndex());
        if (selected != null) {
            RectF c = viewPortHandler.getContentRect();
            float x = toPxX(highlighted.getX());
            float y = toPxY(highlighted.getY());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(selected.getHighLightColor());
            canvas.drawLine(x, c.top, x, c.bottom, paint);
            canvas.drawLine(c.left, y, c.right, y, paint);
        }
    }
}
