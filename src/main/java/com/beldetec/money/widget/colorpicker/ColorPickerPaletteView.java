/*
 * Paints the saturation/value square of a colour picker for one hue. A fixed white-to-black
 * vertical gradient is multiplied by a white-to-hue horizontal gradient, giving white at the top
 * left, the pure hue at the top right and black along the bottom. setHue changes only the hue and
 * redraws; drawing uses a software layer set by initLayer.
 */
package com.beldetec.money.widget.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPaletteView extends View {

    /**
     * Saturation and value stay at 1, so hueColor is the full, bright hue: a hue of 120 gives
     * 0xFF00FF00.
     */
    final float[] hsv = new float[]{1.0f, 1.0f, 1.0f};
    private Shader shader;
    private Paint paint;

    public ColorPickerPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayer();
    }

    public ColorPickerPaletteView(Context context) {
        this(context, null);
        initLayer();
    }

    public ColorPickerPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initLayer();
    }

    void initLayer() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The vertical gradient is built on the first draw from the height measured then and
        // reused afterwards; only the horizontal one is rebuilt on each draw.
        if (paint == null) {
            paint = new Paint();
            shader = new LinearGradient(0.0f, 0.0f, 0.0f, getMeasuredHeight(),
                    0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        }
        int hueColor = Color.HSVToColor(hsv);
        Shader saturationShader = new LinearGradient(0.0f, 0.0f, getMeasuredWidth(), 0.0f,
                0xFFFFFFFF, hueColor, Shader.TileMode.CLAMP);
        // MULTIPLY darkens each pixel toward black lower down and toward the hue further right;
        // the bottom row is black for every hue.
        ComposeShader composeShader = new ComposeShader(shader, saturationShader,
                PorterDuff.Mode.MULTIPLY);
        paint.setShader(composeShader);

        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }
}
