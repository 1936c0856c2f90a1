/*
 * Base for the animators of a FabMenu: it holds the menu given through setMenu, which open and
 * close require, and leaves the running flag to subclasses through isOpened and setOpened. When an
 * item's animation settles, onItemStateChanged returns it to a plain layout. EndListener clears
 * the flag when the animation it is attached to ends or is cancelled.
 */
package com.beldetec.money.widget.subaction.animation;

import android.animation.Animator;
import android.graphics.Point;

import com.beldetec.money.widget.subaction.FabMenu;

/**
 * Animates the items of a FabMenu out of its main button and back. isOpened is true from the
 * start of an opening or closing animation until EndListener sees its last item settle; the menu
 * ignores taps meanwhile.
 */
public abstract class SubActionAnimator {

    /**
     * Null until setMenu is called; open and close throw IllegalStateException while it is.
     */
    protected FabMenu menu;

    public void setMenu(FabMenu menu) {
        this.menu = menu;
    }

    /**
     * Items start at rootPos, the centre of the main button, and move to their own positions.
     */
    public void open(Point rootPos) {
        // Both entry points only check that setMenu came first; the base class starts no animation
        // itself.
        if (menu == null) {
            throw new IllegalStateException("No menu to animate");
        }
    }

    /**
     * Items move from their own positions back into rootPos.
     */
    public void close(Point rootPos) {
        if (menu == null) {
            throw new IllegalStateException("No menu to animate");
        }
    }

    public abstract boolean isOpened();

    protected abstract void setOpened(boolean opened);

    /**
     * Clears the animated transforms of a settled item. An opened item is laid out at its own
     * position; a closed one leaves the screen.
     */
    protected void onItemStateChanged(FabMenu.ActionItem item, AnimationState state) {
        // Transforms go back to identity first, so the item then shows exactly where placeItem
        // puts it, or is removed with no leftover offset, turn, scale or alpha.
        item.view.setTranslationX(0);
        item.view.setTranslationY(0);
        item.view.setRotation(0);
        item.view.setScaleX(1);
        item.view.setScaleY(1);
        item.view.setAlpha(1);
        if (state == AnimationState.OPENING) {
            menu.placeItem(item, item.x, item.y);
        } else {
            menu.removeItemView(item);
        }
    }

    /**
     * Added to the animation that ends last; ends the running state.
     */
    protected class EndListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Ending and cancelling both clear the flag, so a cancelled animation does not leave
            // the menu ignoring taps.
            setOpened(false);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            setOpened(false);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
