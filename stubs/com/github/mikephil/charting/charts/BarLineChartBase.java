/*
 * Lays out the axes, grid, data and labels in the content area and maps values to pixels through
 * toPxX and toPxY, using its own zoom and pan. Unlike MPAndroidChart, there is no double-tap zoom,
 * no fling and no per-data-set axis dependency: everything plots against the left axis.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Stand-in for MPAndroidChart's BarLineChartBase: a chart on an x axis and left/right value axes
 * (both showing the left axis's range, the only side the code plots against). It lays out the
 * axis labels (through the formatters the code sets), grid and axis lines, optional grid
 * background and border, the data (subclass) and the value labels; pinch zoom (both axes
 * together, or each by its own finger spread when pinch zoom is off), drag when zoomed, and
 * zoom() (never below showing everything, so zoom(0, 0, 0, 0) shows all data).
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground;
    private boolean drawBorders;
    private boolean pinchZoom;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private float zoomX = 1f;
    private float zoomY = 1f;
    private float panX;
    private float panY;
    private final ScaleGestureDetector scaleDetector;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float sx = d.getScaleFactor();
                float sy = sx;
                if (!pinchZoom) {
                    sx = d.getPreviousSpanX() > 0 ? d.getCurrentSpanX() / d.getPreviousSpanX() : 1f;
                    sy = d.getPreviousSpanY() > 0 ? d.getCurrentSpanY() / d.getPreviousSpanY() : 1f;
                }
                zoom(sx, sy, d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** Multiplies the zoom by scaleX/scaleY around the point (x, y) in pixels; 1 shows everything. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        RectF c = viewPortHandler.getContentRect();
        float newX = Math.max(1f, zoomX * scaleX);
        float newY = Math.max(1f, zoomY * scaleY);
        panX = x - c.left - (x - c.left - panX) * (newX / zoomX);
        panY = y - c.bottom + (c.bottom + panY - y) * (newY / zoomY);
        zoomX = newX;
        zoomY = newY;
        clampPan();
        invalidate();
    }

    private void clampPan() {
        RectF c = viewPortHandler.getContentRect();
        panX = Math.min(0f, Math.max(panX, c.width() - c.width() * zoomX));
        panY = Math.max(0f, Math.min(panY, c.height() * zoomY - c.height()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled && scaleEnabled && !isEmpty()) {
            scaleDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDrag(float x, float y, float dx, float dy) {
        if (dragEnabled && (zoomX > 1f || zoomY > 1f)) {
            panX -= dx;
            panY -= dy;
            clampPan();
            invalidate();
        }
    }

    /** Room added left and right of the data, in x units. */
    protected float xPadding() {
        return 0f;
    }

    /** Whether the value range must include zero (bars grow from it). */
    protected boolean includesZero() {
        return false;
    }

    /** Draws the data sets and the selection, in pixels from toPxX/toPxY. */
    protected abstract void drawData(Canvas canvas);

    protected float toPxX(float x) {
        RectF c = viewPortHandler.getContentRect();
        float span = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        return c.left + panX + (x - xAxis.getAxisMinimum()) / span * c.width() * zoomX;
    }

    protected float toPxY(float y) {
        RectF c = viewPortHandler.getContentRect();
        float span = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        return c.bottom + panY - (y - axisLeft.getAxisMinimum()) / span * c.height() * zoomY;
    }

    /** How many entries of the set show so far while growing in along x. */
    protected int visibleCount(IDataSet<? extends Entry> set) {
        return (int) Math.ceil(set.getEntryCount() * phaseX);
    }

    @Override
    protected void drawChart(Canvas canvas, RectF c) {
        float pad = 4f * density;
        xAxis.calculate(data.getXMin() - xPadding(), data.getXMax() + xPadding(), zoomX);
        float low = data.getYMin();
        float high = data.getYMax();
        if (includesZero()) {
            low = Math.min(low, 0f);
            high = Math.max(high, 0f);
        }
        axisLeft.calculate(low, high, zoomY);
        // The right axis takes the same range as the left, unlike the library, which scales it
        // from the data sets that depend on it.
        axisRight.calculate(low, high, zoomY);

        c.inset(pad, pad);
        if (showsLabels(axisLeft)) {
            c.left += labelWidth(axisLeft) + pad;
        }
        if (showsLabels(axisRight)) {
            c.right -= labelWidth(axisRight) + pad;
        }
        if (showsLabels(xAxis)) {
            setTextPaint(xAxis);
            float height = paint.descent() - paint.ascent() + pad;
            if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                c.top += height;
            } else {
                c.bottom -= height;
            }
        }
        if (c.width() <= 0 || c.height() <= 0) {
            return;
        }
        clampPan();

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, paint);
        }
        drawLines(canvas, c);
        canvas.save();
        canvas.clipRect(c);
        drawData(canvas);
        drawValues(canvas);
        canvas.restore();
        drawLabels(canvas, c, pad);
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private void setTextPaint(AxisBase axis) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(axis.getTextSize() * density);
        paint.setColor(axis.getTextColor());
    }

    private float labelWidth(YAxis axis) {
        setTextPaint(axis);
        float width = 0;
        for (float v : axis.getLabelValues()) {
            String text = axis.getValueFormatter().getFormattedValue(v, axis);
            width = Math.max(width, paint.measureText(text == null ? "" : text));
        }
        return width;
    }

    private void drawLines(Canvas canvas, RectF c) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.LTGRAY);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            float shift = xAxis.isCenterAxisLabelsEnabled() ? (toPxX(xAxis.getInterval()) - toPxX(0f)) / 2f : 0f;
            for (float v : xAxis.getLabelValues()) {
                float px = toPxX(v) - shift;
                if (px >= c.left && px <= c.right) {
                    canvas.drawLine(px, c.top, px, c.bottom, paint);
                }
            }
        }
        for (YAxis axis : new YAxis[] {axisLeft, axisRight}) {
            if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
                for (float v : axis.getLabelValues()) {
                    float py = toPxY(v);
                    if (py >= c.top && py <= c.bottom) {
                        canvas.drawLine(c.left, py, c.right, py, paint);
                    }
                }
            }
        }
        paint.setColor(Color.GRAY);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            float py = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? c.top : c.bottom;
            canvas.drawLine(c.left, py, c.right, py, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(c.left, c.top, c.left, c.bottom, paint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(c.right, c.top, c.right, c.bottom, paint);
        }
        if (drawBorders) {
            canvas.drawRect(c, paint);
        }
    }

    private void drawValues(Canvas canvas) {
        // Only the data's flag decides here; the library also hides values when the entry count
        // reaches its max visible count (100 by default) times the x zoom.
        if (!data.isDrawValuesEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(data.getValueTextSize() * density);
        paint.setColor(data.getValueTextColor());
        float gap = 4f * density;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(i);
            for (int j = 0; j < visibleCount(set); j++) {
                Entry e = set.getEntryForIndex(j);
                String text = set.getValueFormatter().getFormattedValue(e.getY(), e, i, viewPortHandler);
                if (text == null || text.isEmpty()) {
                    continue;
                }
                float y = e.getY() * phaseY;
                float py = toPxY(y);
                canvas.drawText(text, toPxX(e.getX()), y >= 0 ? py - gap : py + gap - paint.ascent(), paint);
            }
        }
    }

    private void drawLabels(Canvas canvas, RectF c, float pad) {
        if (showsLabels(xAxis)) {
            setTextPaint(xAxis);
            paint.setTextAlign(Paint.Align.CENTER);
            float baseline = xAxis.getPosition() == XAxis.XAxisPosition.TOP
                    ? c.top - pad - paint.descent() : c.bottom + pad - paint.ascent();
            float lastRight = -Float.MAX_VALUE;
            for (float v : xAxis.getLabelValues()) {
                float px = toPxX(v);
                String text = xAxis.getValueFormatter().getFormattedValue(v, xAxis);
                if (px < c.left - 1 || px > c.right + 1 || text == null || text.isEmpty()) {
                    continue;
                }
                float half = paint.measureText(text) / 2f;
                // Kept inside the view; a label that would overlap the one before it is left out.
                px = Math.max(half, Math.min(getWidth() - half, px));
                if (px - half < lastRight + pad) {
                    continue;
                }
                canvas.drawText(text, px, baseline, paint);
                lastRight = px + half;
            }
        }
        for (YAxis axis : new YAxis[] {axisLeft, axisRight}) {
            if (!showsLabels(axis)) {
                continue;
            }
            setTextPaint(axis);
            boolean left = axis == axisLeft;
            paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float px = left ? c.left - pad : c.right + pad;
            for (float v : axis.getLabelValues()) {
                float py = toPxY(v);
                String text = axis.getValueFormatter().getFormattedValue(v, axis);
                if (py >= c.top - 1 && py <= c.bottom + 1 && text != null) {
                    canvas.drawText(text, px, py - (paint.ascent() + paint.descent()) / 2f, paint);
                }
            }
        }
    }

    /** The entry nearest the tap along x (then along y), if the tap is inside the content. */
    @Override
    protected Highlight getHighlightAt(float x, float y) {
        if (!viewPortHandler.getContentRect().contains(x, y)) {
            return null;
        }
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float dx = Math.abs(toPxX(e.getX()) - x);
                float dy = Math.abs(toPxY(e.getY()) - y);
                if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    best = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return best;
    }

    @Override
    protected Entry getEntryFor(Highlight h) {
        IDataSet<? extends Entry> set = data.getDataSetByIndex(h.getDataSetIndex());
        if (set != null) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                if (set.getEntryForIndex(j).getX() == h.getX()) {
                    return set.getEntryForIndex(j);
                }
            }
        }
        return null;
    }
}
