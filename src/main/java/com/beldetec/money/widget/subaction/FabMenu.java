/*
 * Holds the sub-action views and, on open, computes their positions from the main button's centre
 * and adds them to the parent as children placed by left and top margins. The open flag tracks the
 * menu's state. A FanAnimator receives this menu through setMenu and is handed the main button's
 * centre for animated opening and closing. Without animation, open places the items at their final
 * spots at once and close removes them.
 */
package com.beldetec.money.widget.subaction;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.widget.subaction.animation.FanAnimator;
import com.beldetec.money.widget.subaction.animation.SubActionAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu of sub-action buttons that a long press on its main button opens and closes. Open, the items
 * stand on a quarter circle to the upper left of the main button, or in a column above it when
 * labels are shown; they are laid out in the main button's parent.
 */
public class FabMenu {

    /**
     * A sub-action view and its place in the parent while the menu is open.
     */
    public static class ActionItem {
        public final View view;
        public final int width;
        public final int height;
        /**
         * Top left corner of the item in parent, set by computePositions each time the menu opens.
         */
        public int x;
        public int y;

        ActionItem(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
        }
    }

    private final View mainView;
    private final ViewGroup parent;
    private final List<ActionItem> items;
    private final boolean showLabels;
    /**
     * radius is the 100 dp distance from the main button's centre to each fanned item's centre;
     * gap is the 8 dp space between labelled items.
     */
    private final int radius;
    private final int gap;
    private final SubActionAnimator animator = new FanAnimator();
    private boolean open = false;

    private FabMenu(Context context, View mainView, ViewGroup parent, List<ActionItem> items, boolean showLabels) {
        this.mainView = mainView;
        this.parent = parent;
        this.items = items;
        this.showLabels = showLabels;
        float density = context.getResources().getDisplayMetrics().density;
        this.radius = (int) (100 * density);
        this.gap = (int) (8 * density);
        animator.setMenu(this);
        // A long press on the main button opens and closes the menu; its tap stays the form's
        // save (BaseEditFragment.createFab sets that listener, and the forms save on it).
        mainView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (open) {
                    close(true);
                } else {
                    open(true);
                }
                return true;
            }
        });
    }

    public List<ActionItem> getItems() {
        return items;
    }

    private Point getMainCenter() {
        // Uses layout positions, so it holds only once the main button is laid out, and it is in
        // the coordinates of the main button's parent.
        return new Point(mainView.getLeft() + mainView.getWidth() / 2, mainView.getTop() + mainView.getHeight() / 2);
    }

    /**
     * Works out where each item stands around the centre of the main button.
     */
    private void computePositions(Point center) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            ActionItem item = items.get(i);
            int cx;
            int cy;
            if (showLabels) {
                // A column upwards from the main button, one gap between neighbours, right edges
                // in line with the main button's so that wide labelled items stay on screen.
                cx = center.x + mainView.getWidth() / 2 - item.width / 2;
                // Example: main height 56, gap 8, item height 40 gives a first centre 28 + 8 + 20
                // = 56 px above the main centre, and each next item 48 px higher. The right edge,
                // cx + width / 2, meets the main button's right edge.
                cy = center.y - mainView.getHeight() / 2 - gap - item.height / 2 - i * (item.height + gap);
            } else {
                // From 180 degrees (left) to 270 degrees (up).
                double angle = Math.toRadians(180 + (count > 1 ? 90.0 * i / (count - 1) : 45));
                cx = center.x + (int) (radius * Math.cos(angle));
                cy = center.y + (int) (radius * Math.sin(angle));
            }
            // Centres become top left corners for placeItem's margins.
            item.x = cx - item.width / 2;
            item.y = cy - item.height / 2;
        }
    }

    /**
     * Opening or closing again while the items still move does nothing.
     */
    public void open(boolean animated) {
        if (open || animator.isOpened()) {
            return;
        }
        Point center = getMainCenter();
        computePositions(center);
        for (ActionItem item : items) {
            if (animated) {
                // When animated, every item starts stacked on the main button's centre, and the
                // animator, given that centre, takes them from there.
                placeItem(item, center.x - item.width / 2, center.y - item.height / 2);
            } else {
                placeItem(item, item.x, item.y);
            }
        }
        if (animated) {
            animator.open(center);
        }
        // The flag changes at once, even while an animation is still running.
        open = true;
    }

    public void close(boolean animated) {
        if (!open || animator.isOpened()) {
            return;
        }
        if (animated) {
            // Animated closing leaves the removal of the item views to the animator.
            animator.close(getMainCenter());
        } else {
            for (ActionItem item : items) {
                removeItemView(item);
            }
        }
        open = false;
    }

    /**
     * Lays the item out in the parent with its top left corner at left, top.
     */
    public void placeItem(ActionItem item, int left, int top) {
        // The position is carried by the left and top margins of params pinned to the top start
        // corner.
        ViewGroup.MarginLayoutParams params = FabButton.cornerParams(parent, item.width, item.height, Gravity.TOP | Gravity.START);
        params.setMargins(left, top, 0, 0);
        // An item that already has a parent only gets new params, so placing it again during an
        // animation moves it without adding it twice.
        if (item.view.getParent() == null) {
            parent.addView(item.view, params);
        } else {
            item.view.setLayoutParams(params);
        }
    }

    public void removeItemView(ActionItem item) {
        // Views not held by parent are left alone, so removing an item twice does nothing.
        if (item.view.getParent() == parent) {
            parent.removeView(item.view);
        }
    }

    public static class Builder {
        private final Context context;
        private final List<ActionItem> items = new ArrayList<>();
        private View mainView;
        private ViewGroup parent;
        private boolean showLabels = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addSubActionView(SubActionButton view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A size of 0 or a negative value such as MATCH_PARENT or WRAP_CONTENT falls back to
            // measuring the view unconstrained. Example: params of 40 by WRAP_CONTENT measure the
            // view and use both measured sizes.
            int width = params != null ? params.width : 0;
            int height = params != null ? params.height : 0;
            if (width <= 0 || height <= 0) {
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            }
            items.add(new ActionItem(view, width, height));
            return this;
        }

        public Builder attachTo(View mainView) {
            this.mainView = mainView;
            return this;
        }

        public Builder setShowLabels(boolean showLabels) {
            this.showLabels = showLabels;
            return this;
        }

        public Builder setParent(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        public FabMenu build() {
            // attachTo must be called first, because the constructor sets a long click listener on
            // the main view; setParent is needed before the menu opens.
            return new FabMenu(context, mainView, parent, items, showLabels);
        }
    }
}
