/*
 * Holds the data, selection, animation phases and paint that its subclasses share. It draws either
 * the no-data text or the legend and then the chart. It turns taps into a selection and drags into
 * onDrag calls.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's Chart: the base chart view. It keeps the data, description, legend
 * and listener the code gives it, draws the no-data text or the chart (in the subclass) with its
 * legend, grows in over the animate* durations, and reports a tap to the listener as the entry
 * and Highlight under it (or as nothing selected). Sizes the code gives are in dp.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T data;
    protected Highlight highlighted;
    protected boolean touchEnabled = true;
    /** Animation progress, 0 to 1, along x and along y. */
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    /**
     * Only handed out by getDescription and never drawn here, unlike the library, which shows its
     * text at the bottom right when enabled.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener listener;
    private String noDataText = "No chart data available.";
    private boolean highlightPerTapEnabled = true;
    private final GestureDetector gestures;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                onDrag(e2.getX(), e2.getY(), dx, dy);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    /** Shows new data; any selection is dropped. */
    public void setData(T data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Drops the data, so the no-data text shows. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public boolean isEmpty() {
        return data == null || data.getEntryCount() == 0;
    }

    /** Selects this value (null: none) without calling the listener. */
    public void highlightValue(Highlight highlight) {
        highlighted = highlight;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void animateX(int durationMillis) {
        animatePhase(durationMillis, true);
    }

    public void animateY(int durationMillis) {
        animatePhase(durationMillis, false);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animatePhase(durationMillisX, true);
        animatePhase(durationMillisY, false);
    }

    private void animatePhase(int durationMillis, final boolean alongX) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (alongX) {
                    phaseX = (Float) animation.getAnimatedValue();
                } else {
                    phaseY = (Float) animation.getAnimatedValue();
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || isEmpty()) {
            return super.onTouchEvent(event);
        }
        gestures.onTouchEvent(event);
        return true;
    }

    /** A tap on a value selects it; a tap on nothing, or on the value already selected, clears. */
    private void onTap(float x, float y) {
        if (!highlightPerTapEnabled) {
            return;
        }
        Highlight h = getHighlightAt(x, y);
        if (h == null || (highlighted != null && highlighted.getX() == h.getX()
                && highlighted.getDataSetIndex() == h.getDataSetIndex())) {
            highlighted = null;
            if (listener != null) {
                listener.onNothingSelected();
            }
        } else {
            highlighted = h;
            if (listener != null) {
                listener.onValueSelected(getEntryFor(h), h);
            }
        }
        invalidate();
    }

    /** A finger moved by (dx, dy) (the previous point less the current one) to (x, y). */
    protected void onDrag(float x, float y, float dx, float dy) {
    }

    /** The value under the point, or null. */
    protected abstract Highlight getHighlightAt(float x, float y);

    protected abstract Entry getEntryFor(Highlight h);

    /** Draws the data into the content area left by the legend. */
    protected abstract void drawChart(Canvas canvas, RectF content);

    @Override
    protected void onDraw(Canvas canvas) {
        if (isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            paint.setTextSize(12f * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText == null ? "" : noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        content.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        drawLegend(canvas, content);
        if (content.width() > 0 && content.height() > 0) {
            drawChart(canvas, content);
        }
    }

    /** One legend entry per data set, in its first colour. */
    protected List<LegendEntry> computeLegendEntries() {
        List<LegendEntry> entries = new ArrayList<>();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(i);
            // One entry per set in its first colour; the library instead gives a multi-coloured
            // set one square per colour, with the label only on the last.
            entries.add(new LegendEntry(set.getLabel(), Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, set.getColor(0)));
        }
        return entries;
    }

    /** Draws the legend and, unless it is drawn inside, takes its room from the content area. */
    private void drawLegend(Canvas canvas, RectF content) {
        List<LegendEntry> entries = legend.getCustom() != null ? legend.getCustom() : computeLegendEntries();
        if (!legend.isEnabled() || entries.isEmpty()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(legend.getTextSize() * density);
        float rowHeight = (paint.descent() - paint.ascent()) * 1.2f;
        float formSize = legend.getFormSize() * density;
        float gap = 5f * density;
        int n = entries.size();
        float[] xs = new float[n];
        float[] ys = new float[n];
        if (legend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
            float width = 0;
            for (LegendEntry e : entries) {
                width = Math.max(width, formSize + gap + paint.measureText(e.label == null ? "" : e.label));
            }
            float height = n * rowHeight;
            boolean right = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT;
            float x = right ? content.right - width : content.left;
            float y = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP ? content.top
                    : legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.CENTER
                    ? content.centerY() - height / 2f : content.bottom - height;
            for (int i = 0; i < n; i++) {
                xs[i] = x;
                ys[i] = y + i * rowHeight;
            }
            if (!legend.isDrawInside()) {
                if (right) {
                    content.right -= width + gap;
                } else {
                    content.left += width + gap;
                }
            }
        } else {
            // Horizontal rows always start at the left here; the library also honours the legend's
            // horizontal alignment.
            float x = content.left;
            int row = 0;
            for (int i = 0; i < n; i++) {
                LegendEntry e = entries.get(i);
                float width = formSize + gap + paint.measureText(e.label == null ? "" : e.label);
                if (x + width > content.right && x > content.left) {
                    row++;
                    x = content.left;
                }
                xs[i] = x;
                ys[i] = row * rowHeight;
                x += width + legend.getXEntrySpace() * density;
            }
            float height = (row + 1) * rowHeight;
            boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
            float y = top ? content.top : content.bottom - height;
            for (int i = 0; i < n; i++) {
                ys[i] += y;
            }
            if (!legend.isDrawInside()) {
                if (top) {
                    content.top += height + gap;
                } else {
                    content.bottom -= height + gap;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            LegendEntry e = entries.get(i);
            float size = Float.isNaN(e.formSize) ? formSize : e.formSize * density;
            float middle = ys[i] + rowHeight / 2f;
            paint.setColor(e.formColor);
            // Every form is drawn as a square, unlike the library, which draws each entry's own
            // form (circle, line, none and others).
            canvas.drawRect(xs[i], middle - size / 2f, xs[i] + size, middle + size / 2f, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(e.label == null ? "" : e.label, xs[i] + size + gap,
                    middle - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }
}
