/*
 * Rotates a pair of views about the vertical axis for 700 ms. At the halfway point it swaps which
 * view is visible, so one view appears to be the back face of the other. swapViews reverses both
 * the roles and the turn direction for a flip back.
 */
package com.beldetec.money.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private View fromView;
    private View toView;
    private float pivotX;
    private float pivotY;
    private Camera camera;
    private boolean forward = true;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void swapViews() {
        forward = false;
        View temp = toView;
        toView = fromView;
        fromView = temp;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Multiplying by PI and then dividing by PI cancels out, so the angle is 180 times
        // progress. For example, 0.25 gives 45 degrees, and 0.75 gives 135, which the next step
        // shifts to -45 so the second half turns from edge-on back to flat.
        float angle = (float) (180 * (interpolatedTime * Math.PI) / Math.PI);
        // Halfway through the flip the hidden side becomes the visible one
        if (interpolatedTime >= 0.5f) {
            angle -= 180;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        // Forward flips turn through negative angles. After swapViews the sign flips, so the
        // return flip turns the other way.
        float rotate = forward ? -angle : angle;

        Matrix matrix = t.getMatrix();

        camera.save();
        camera.rotateY(rotate);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the camera rotation and back afterwards makes the
        // turn happen about the centre set in initialize, not about the top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        pivotX = width / 2;
        pivotY = height / 2;
        camera = new Camera();
    }
}
