/*
 * Fans the menu's items out from a root point and back using one property animator per item, with
 * the menu coming from the SubActionAnimator base. Opening starts each item at zero scale and
 * alpha, then moves it by its offset from the root to the item's centre while spinning it twice
 * and growing it to full size and opacity. Closing targets the negated offsets, a reverse spin and
 * zero scale and alpha. StateListener reports each item's state when its animator ends or is
 * cancelled. An EndListener goes on item 0's animator, which is delayed longest.
 */
package com.beldetec.money.widget.subaction.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.beldetec.money.widget.subaction.FabMenu;

public class FanAnimator extends SubActionAnimator {
    /**
     * Cancel reports the same state as end, so an interrupted item still gets its state change.
     */
    protected class StateListener implements Animator.AnimatorListener {
        private final FabMenu.ActionItem item;
        private final AnimationState state;

        public StateListener(FabMenu.ActionItem item, AnimationState state) {
            this.item = item;
            this.state = state;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            onItemStateChanged(item, state);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            onItemStateChanged(item, state);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    }

    /**
     * The flag that isOpened returns; only setOpened changes it.
     */
    private boolean opened;

    public FanAnimator() {
        setOpened(false);
    }

    @Override
    public void open(Point rootPos) {
        super.open(rootPos);
        setOpened(true);
        Animator firstAnimator = null;
        for (int i = 0; i < menu.getItems().size(); i++) {
            menu.getItems().get(i).view.setScaleX(0);
            menu.getItems().get(i).view.setScaleY(0);
            menu.getItems().get(i).view.setAlpha(0f);

            // Offset from root to item centre: an item at x 100 with width 40 and a root at x 200
            // moves to -80.
            PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    menu.getItems().get(i).x - rootPos.x + menu.getItems().get(i).width / 2);
            PropertyValuesHolder pvhTranslateY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    menu.getItems().get(i).y - rootPos.y + menu.getItems().get(i).height / 2);
            PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION, 720f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(menu.getItems().get(i).view,
                    pvhTranslateX, pvhTranslateY, pvhRotation, pvhScaleX, pvhScaleY, pvhAlpha);

            // Each item takes 500 ms; the overshoot interpolator with tension 0.9 lets it pass its
            // target slightly before settling.
            anim.setDuration(500);
            anim.setInterpolator(new OvershootInterpolator(0.9f));
            anim.addListener(new StateListener(menu.getItems().get(i), AnimationState.OPENING));
            // Item 0 gets the largest delay, size * 20 ms (with 3 items the delays are 60, 40 and
            // 20 ms). With equal durations it finishes last, so its EndListener fires after the
            // other items' animations have finished.
            if (i == 0)
                firstAnimator = anim;
            // Items start one after another, last item first
            anim.setStartDelay((menu.getItems().size() - i) * 20);
            anim.start();
        }
        // Null only when the menu has no items; then no EndListener is attached.
        if (firstAnimator != null)
            firstAnimator.addListener(new EndListener());
    }

    @Override
    protected void setOpened(boolean status) {
        opened = status;
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void close(Point rootPos) {
        super.open(rootPos);
        setOpened(true);
        Animator firstAnimator = null;
        for (int i = 0; i < menu.getItems().size(); i++) {
            // The offset is computed as in open but negated, so each item targets the point
            // mirrored through the root.
            PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    -(menu.getItems().get(i).x - rootPos.x + menu.getItems().get(i).width / 2));
            PropertyValuesHolder pvhTranslateY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    -(menu.getItems().get(i).y - rootPos.y + menu.getItems().get(i).height / 2));
            PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION, -720f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(menu.getItems().get(i).view,
                    pvhTranslateX, pvhTranslateY, pvhRotation, pvhScaleX, pvhScaleY, pvhAlpha);
            anim.setDuration(500);
            // Closing uses a plain accelerate-decelerate curve, with no overshoot past the end.
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(new StateListener(menu.getItems().get(i), AnimationState.CLOSING));
            if (i == 0)
                firstAnimator = anim;
            // The same stagger as open: item 0 starts last and finishes last, which is why it
            // carries the EndListener.
            anim.setStartDelay((menu.getItems().size() - i) * 20);
            anim.start();
        }
        if (firstAnimator != null)
            firstAnimator.addListener(new EndListener());
    }
}
