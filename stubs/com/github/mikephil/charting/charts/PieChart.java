package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieChart: the entries of the data set as slices clockwise from the
 * rotation angle, each in its colour, around a hole (radius in percent of the pie, in the hole
 * colour) that holds the centre text. Slice values are labelled through the data's formatter, as
 * percents of the total when percent values are on; entry labels when they are on. A tap selects
 * the slice under it (the Highlight's x is the entry index) and pulls it out; a drag turns the pie
 * when rotation is on. The legend lists the slices.
 */
public class PieChart extends Chart<PieData> {

    private CharSequence centerText = "";
    private int centerTextColor = Color.BLACK;
    private boolean drawCenterText = true;
    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean drawEntryLabels = true;
    private float centerX;
    private float centerY;
    private float radius;
    private float innerRadius;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return usePercentValues;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        // The angle is stored exactly as given, while MPAndroidChart also keeps a copy normalized
        // into 0 to 360 degrees.
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    /** One legend entry per slice, in its colour. */
    @Override
    protected List<LegendEntry> computeLegendEntries() {
        List<LegendEntry> entries = new ArrayList<>();
        IPieDataSet set = data.getDataSetByIndex(0);
        for (int j = 0; j < set.getEntryCount(); j++) {
            entries.add(new LegendEntry(set.getEntryForIndex(j).getLabel(), Legend.LegendForm.SQUARE,
                    Float.NaN, Float.NaN, null, set.getColor(j)));
        }
        return entries;
    }

    private float total(IPieDataSet set) {
        float total = 0f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            total += Math.abs(set.getEntryForIndex(j).getY());
        }
        return total;
    }

    private float sweep(IPieDataSet set, int index, float total) {
        return total == 0f ? 0f : Math.abs(set.getEntryForIndex(index).getY()) / total * 360f * phaseY;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF c) {
        IPieDataSet set = data.getDataSetByIndex(0);
        float total = total(set);
        float shift = 8f * density;
        centerX = c.centerX();
        centerY = c.centerY();
        radius = Math.min(c.width(), c.height()) / 2f - shift;
        if (radius <= 0) {
            return;
        }
        innerRadius = drawHole ? radius * holeRadius / 100f : 0f;
        paint.setStyle(Paint.Style.FILL);
        float angle = rotationAngle;
        for (int j = 0; j < set.getEntryCount(); j++) {
            float sweep = sweep(set, j, total);
            boolean selected = highlighted != null && (int) highlighted.getX() == j;
            float outer = selected ? radius + shift : radius;
            Path path = new Path();
            path.arcTo(circle(outer), angle, sweep);
            if (innerRadius > 0) {
                path.arcTo(circle(innerRadius), angle + sweep, -sweep);
            } else {
                path.lineTo(centerX, centerY);
            }
            path.close();
            paint.setColor(set.getColor(j));
            canvas.drawPath(path, paint);
            angle += sweep;
        }
        if (drawHole && Color.alpha(holeColor) != 0) {
            paint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, innerRadius, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(data.getValueTextSize() * density);
        paint.setColor(data.getValueTextColor());
        float lineHeight = paint.descent() - paint.ascent();
        float middle = (radius + innerRadius) / 2f;
        angle = rotationAngle;
        for (int j = 0; j < set.getEntryCount(); j++) {
            PieEntry e = set.getEntryForIndex(j);
            float sweep = sweep(set, j, total);
            double a = Math.toRadians(angle + sweep / 2f);
            float x = centerX + (float) (middle * Math.cos(a));
            float y = centerY + (float) (middle * Math.sin(a));
            if (data.isDrawValuesEnabled()) {
                float value = usePercentValues ? (total == 0f ? 0f : e.getY() / total * 100f) : e.getY();
                String text = set.getValueFormatter().getFormattedValue(value, e, 0, viewPortHandler);
                canvas.drawText(text == null ? "" : text, x, y, paint);
            }
            if (drawEntryLabels && e.getLabel() != null) {
                canvas.drawText(e.getLabel(), x, y + lineHeight, paint);
            }
            angle += sweep;
        }

        if (drawCenterText && centerText.length() > 0) {
            paint.setColor(centerTextColor);
            paint.setTextSize(12f * density);
            String[] lines = centerText.toString().split("\n");
            float height = paint.descent() - paint.ascent();
            float top = centerY - lines.length * height / 2f - paint.ascent();
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], centerX, top + i * height, paint);
            }
        }
    }

    private RectF circle(float r) {
        return new RectF(centerX - r, centerY - r, centerX + r, centerY + r);
    }

    private float angleAt(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
    }

    /** The slice under the point, or null in the hole or outside the pie. */
    @Override
    protected Highlight getHighlightAt(float x, float y) {
        double distance = Math.hypot(x - centerX, y - centerY);
        if (radius <= 0 || distance < innerRadius || distance > radius + 8f * density) {
            return null;
        }
        IPieDataSet set = data.getDataSetByIndex(0);
        float total = total(set);
        float a = ((angleAt(x, y) - rotationAngle) % 360f + 360f) % 360f;
        float end = 0f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            end += sweep(set, j, total);
            if (a < end) {
                return new Highlight(j, set.getEntryForIndex(j).getY(), 0);
            }
        }
        return null;
    }

    @Override
    protected Entry getEntryFor(Highlight h) {
        IPieDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
        int index = (int) h.getX();
        return set != null && index >= 0 && index < set.getEntryCount() ? set.getEntryForIndex(index) : null;
    }

    @Override
    protected void onDrag(float x, float y, float dx, float dy) {
        if (rotationEnabled) {
            rotationAngle = (rotationAngle + angleAt(x, y) - angleAt(x + dx, y + dy)) % 360f;
            invalidate();
        }
    }
}
