/*
 * Moves a FloatingActionMenu out of the way of Snackbars and hides or shows it as content scrolls
 * vertically inside a CoordinatorLayout. The layout reports Snackbar or RecyclerView dependency
 * changes to onDependentViewChanged. Only Snackbar changes go on to updateFabTranslation, which
 * reads the combined overlap from getSnackbarOffset and stores what it applied in lastOffset.
 * Vertical nested scrolls are accepted in onStartNestedScroll, which lets onNestedScroll hide the
 * menu button on downward content movement and show it on upward movement.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

import java.util.List;

public class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior {
    /**
     * Translation last applied to the menu, starting at 0. Comparing against it skips work when a
     * dependency change leaves the Snackbar overlap unchanged.
     */
    private float lastOffset;

    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
        super();
    }

    /**
     * Returns the most negative value of (ViewCompat.getTranslationY minus height) over the overlapping Snackbars.
     * Because it starts at 0, the result is never positive and is 0 when nothing overlaps.
     */
    private float getSnackbarOffset(CoordinatorLayout parent, View fab) {
        float offset = 0.0F;
        List dependencies = parent.getDependencies(fab);
        int size = dependencies.size();

        for(int i = 0; i < size; ++i) {
            View snackbarLayout = (View)dependencies.get(i);
            if(snackbarLayout instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(fab, snackbarLayout)) {
                // A fully shown Snackbar has translationY 0, so a 100px-tall one gives -100, which
                // lifts the menu by its full height.
                float currentOffset = ViewCompat.getTranslationY(snackbarLayout) - (float)snackbarLayout.getHeight();
                offset = Math.min(offset, currentOffset);
            }
        }

        return offset;
    }

    private void updateFabTranslation(CoordinatorLayout parent, View fab, View snackbar) {
        float offset = this.getSnackbarOffset(parent, fab);
        // A changed offset cancels any running animation first, so a new target never competes
        // with an older one.
        if(offset != this.lastOffset) {
            ViewCompat.animate(fab).cancel();
            float abs = Math.abs(offset - this.lastOffset);
            float height = (float)snackbar.getHeight();
            // Only a jump of exactly one Snackbar height, such as 0 to -100 for a 100px bar, is
            // animated. Intermediate values while the Snackbar slides, such as -60, are applied
            // directly so the menu tracks the bar frame by frame.
            if(abs == height) {
                ViewCompat.animate(fab).translationY(offset).setListener((ViewPropertyAnimatorListener) null);
            } else {
                ViewCompat.setTranslationY(fab, offset);
            }

            this.lastOffset = offset;
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // RecyclerView is declared a dependency too, but its changes are filtered out in
        // onDependentViewChanged and by the instanceof check in getSnackbarOffset.
        return dependency instanceof Snackbar.SnackbarLayout || dependency instanceof RecyclerView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if(child instanceof FloatingActionMenu && dependency instanceof Snackbar.SnackbarLayout) {
            this.updateFabTranslation(parent, child, dependency);
        }

        // False tells CoordinatorLayout that the child's size and position were not changed; only
        // its translation was.
        return false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // 2 is the vertical scroll-axis flag, so every vertical nested scroll is accepted and
        // onNestedScroll will be delivered for it.
        return nestedScrollAxes == 2 || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // The behavior must be attached to a FloatingActionMenu, or this cast throws
        // ClassCastException.
        FloatingActionMenu fabMenu = (FloatingActionMenu) child;
        // dyConsumed of zero leaves the menu as it is. Each branch runs only when isMenuButtonHidden() is not
        // already in the state that branch requires.
        if (dyConsumed > 0 && !fabMenu.isMenuButtonHidden()) {
            fabMenu.hideMenuButton(true);
        } else if (dyConsumed < 0 && fabMenu.isMenuButtonHidden()) {
            fabMenu.showMenuButton(true);
        }
    }
}
