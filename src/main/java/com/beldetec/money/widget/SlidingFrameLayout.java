/*
 * Exposes the view's X position as a fraction of the default display's width through a float
 * getter and setter pair. With this pair, 1.0 puts the left edge one screen-width to the right and
 * -1.0 one screen-width to the left.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class SlidingFrameLayout extends FrameLayout {
    private final Context context;

    public SlidingFrameLayout(final Context context) {
        super(context);
        this.context = context;
    }

    public SlidingFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public float getXFraction() {
        final WindowManager wm = (WindowManager)
                getContext().getSystemService(Context.WINDOW_SERVICE);
        final Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // A zero display width would divide by zero, so it yields 0 instead.
        return size.x == 0 ? 0 : getX() / size.x;
    }

    public void setXFraction(final float xFraction) {
        final WindowManager wm = (WindowManager)
                getContext().getSystemService(Context.WINDOW_SERVICE);
        final Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // On a display 1080px wide, 0.5 sets X to 540 and -1 sets it to -1080. A non-positive
        // width pins X at 0.
        setX(size.x > 0 ? (xFraction * size.x) : 0.0F);
    }
}
