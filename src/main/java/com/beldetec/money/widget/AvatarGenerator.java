/*
 * A Drawable that scales everything from its current bounds. The Builder sets the size, and one of
 * its three build methods fixes the shape. Shape and text size are recomputed from the smaller
 * side on every draw, so one instance works at any bounds. toBitmap renders the avatar once at its
 * own size.
 */
package com.beldetec.money.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Letter avatar: a shape filled with one colour and the text in white, bold, centred on it. Plain
 * avatars are squares, event avatars circles and task avatars rounded squares.
 */
public class AvatarGenerator extends Drawable {

    /**
     * These shape codes are set only by the Builder's build methods; any other value draws a plain
     * rectangle.
     */
    private static final int SHAPE_RECT = 0;
    private static final int SHAPE_ROUND = 1;
    private static final int SHAPE_ROUND_RECT = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final String text;
    private final int shape;
    private final int width;
    private final int height;

    private AvatarGenerator(Builder builder, String text, int color, int shape) {
        // Null text becomes "", which draws only the shape.
        this.text = text == null ? "" : text;
        this.shape = shape;
        this.width = builder.width;
        this.height = builder.height;
        paint.setColor(color);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Draws the avatar into a bitmap of its configured size.
     */
    public Bitmap toBitmap() {
        // A size that is unset or not positive falls back to 48 px per side.
        int w = width > 0 ? width : 48;
        int h = height > 0 ? height : 48;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds stay changed afterwards, so later draws use the bitmap size unless the bounds
        // are set again.
        setBounds(0, 0, w, h);
        draw(canvas);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        rect.set(bounds);
        // The smaller side drives the circle radius, the corner radius and the text size, so a
        // circle stays round in non-square bounds. For example, 48 px gives radius 24, corners of
        // 9.6 and text of 24.
        float size = Math.min(rect.width(), rect.height());
        if (shape == SHAPE_ROUND) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), size / 2, paint);
        } else if (shape == SHAPE_ROUND_RECT) {
            canvas.drawRoundRect(rect, size / 5, size / 5, paint);
        } else {
            canvas.drawRect(rect, paint);
        }
        textPaint.setTextSize(size / 2);
        // ascent is negative, so subtracting the average of descent and ascent moves the baseline
        // down until the glyphs' box is centred vertically.
        float baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, rect.centerX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the shape is filtered; the text stays white.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle and the rounded square stay clear.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /**
     * Size settings go between beginConfig and endConfig; an unset size is -1, no intrinsic size.
     */
    public static class Builder {
        private int width = -1;
        private int height = -1;

        /**
         * beginConfig and endConfig change nothing and only return the builder.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        /**
         * Each build call makes a new drawable from the builder's current size, so a builder can
         * be reused.
         */
        public AvatarGenerator build(String text, int color) {
            return new AvatarGenerator(this, text, color, SHAPE_RECT);
        }

        public AvatarGenerator buildEventAvatar(String text, int color) {
            return new AvatarGenerator(this, text, color, SHAPE_ROUND);
        }

        public AvatarGenerator buildTaskAvatar(String text, int color) {
            return new AvatarGenerator(this, text, color, SHAPE_ROUND_RECT);
        }
    }
}
