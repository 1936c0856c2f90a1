/*
 * Draws a small pill-shaped count and pins it to the top end corner of a target view. The
 * constructor fixes the look once; show() finds or builds a FrameLayout around the target and adds
 * the badge to it, and clearBadges() later strips badges from a given parent.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beldetec.money.util.AppUtils;

/**
 * Small round count shown over the top end corner of a target view. show() puts the badge into
 * the target's parent when that is a FrameLayout; otherwise the target is first wrapped in a new
 * FrameLayout that takes its place. clearBadges removes the badges from such a parent.
 */
public class CartBadge extends AppCompatTextView {

    /**
     * The view the badge is pinned to. show() reads its parent at call time, so the target must
     * already sit in a ViewGroup or show() does nothing.
     */
    private final View target;
    private int badgeMargin = AppUtils.dpToPx(2);

    public CartBadge(Context context, View target) {
        super(context);
        this.target = target;
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // A 10dp radius on a box that show() fixes at 20dp tall makes both ends fully round. With
        // the 20dp minimum width, a one-digit count is drawn as a circle.
        background.setCornerRadius(AppUtils.dpToPx(10));
        background.setColor(0xFFE53935);
        setBackground(background);
        setTextColor(0xFFFFFFFF);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth(AppUtils.dpToPx(20));
        int padding = AppUtils.dpToPx(5);
        setPadding(padding, 0, padding, 0);
    }

    /**
     * Removes every badge that is a direct child of parent.
     */
    public static void clearBadges(View parent) {
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            // Walks backwards so that removing a child doesn't shift the indexes still to be
            // checked. Going forward would skip the child right after each removed badge.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (group.getChildAt(i) instanceof CartBadge) {
                    group.removeViewAt(i);
                }
            }
        }
    }

    /**
     * Distance in pixels between the badge and the corner of its container.
     */
    public void setBadgeMargin(int badgeMargin) {
        this.badgeMargin = badgeMargin;
    }

    public void show() {
        if (!(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container;
        if (parent instanceof FrameLayout) {
            container = (FrameLayout) parent;
        } else {
            // The wrapper takes the target's place and layout params.
            int index = parent.indexOfChild(target);
            // The index and params are read before removal so the wrapper lands in the same slot
            // under the same size rules, while the target fills the wrapper.
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            container = new FrameLayout(getContext());
            container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            parent.addView(container, index, params);
        }
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(20), Gravity.TOP | Gravity.END);
        // All four margins are set, but with TOP|END gravity only the top and end margins move the
        // badge away from the corner.
        badgeParams.setMargins(badgeMargin, badgeMargin, badgeMargin, badgeMargin);
        container.addView(this, badgeParams);
    }
}
