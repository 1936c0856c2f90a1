/*
 * Every view given this listener receives the same drag. Each filters by local state and then
 * reacts to it: on each location event the dragged box is reinserted at the index of the box under
 * the finger, so the grid reflows live, and the form scrolls when the finger is near an edge.
 */
package com.beldetec.money.widget.smartgrid;

import android.view.DragEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.util.AppUtils;

/**
 * Moves a dragged smart grid box to the place of the box it is dragged over, scrolls the form
 * when the drag nears its top or bottom edge, and on the end of the drag saves the order under the
 * preference name: one index into the initial order per grid position, joined by ','. This is the
 * format BaseFragment.restoreGridOrder reads.
 */
public class SmartGridDragListener implements View.OnDragListener {

    private final GridLayout grid;
    private final ScrollView scroll;
    private final String orderPref;
    private final Integer[] initialOrder;

    public SmartGridDragListener(GridLayout grid, ScrollView scroll, String orderPref, Integer[] initialOrder) {
        this.grid = grid;
        this.scroll = scroll;
        this.orderPref = orderPref;
        this.initialOrder = initialOrder;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        // Only drags of this grid's own boxes are handled.
        if (!(event.getLocalState() instanceof View) || ((View) event.getLocalState()).getParent() != grid) {
            // Returning false on the start event stops this view from receiving the rest of this
            // drag.
            return false;
        }
        View dragged = (View) event.getLocalState();
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Hidden, the box keeps its cell, so the gap shows where it will land.
                dragged.setVisibility(View.INVISIBLE);
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                View target = boxAt(view, event.getX(), event.getY());
                if (target != null && target != dragged) {
                    int index = grid.indexOfChild(target);
                    grid.removeView(dragged);
                    // The index is read before the removal, so a box dragged forward lands after
                    // the target and one dragged backward lands before it. Example: in [A, B, C],
                    // A over C gives [B, C, A], and C over A gives [C, A, B].
                    grid.addView(dragged, index);
                }
                scrollNearEdge(view, event.getY());
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // Shown again whether or not the drop landed on a view.
                dragged.setVisibility(View.VISIBLE);
                // Every view with this listener hears the end; the grid alone saves.
                if (view == grid) {
                    saveOrder();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * The grid box under the point, given in the coordinates of view.
     */
    private View boxAt(View view, float x, float y) {
        if (view == grid) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                // For the grid itself the point is in grid coordinates and is compared with each
                // child's bounds.
                if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                    return child;
                }
            }
            return null;
        }
        View box = view;
        ViewParent parent = box.getParent();
        // For any other view the box is its ancestor that is a direct child of the grid; a view
        // outside the grid gives null.
        while (parent != null && parent != grid) {
            box = (View) parent;
            parent = box.getParent();
        }
        return parent == grid ? box : null;
    }

    private void scrollNearEdge(View view, float y) {
        int[] viewLocation = new int[2];
        int[] scrollLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        scroll.getLocationOnScreen(scrollLocation);
        // Screen positions turn the event's y, which is relative to view, into a y relative to the
        // scroll view.
        float yInScroll = viewLocation[1] + y - scrollLocation[1];
        int edge = AppUtils.dpToPx(48);
        if (yInScroll < edge) {
            // Each location event inside the 48 dp band scrolls 24 dp, so a finger held at an edge
            // keeps scrolling as long as events arrive.
            scroll.smoothScrollBy(0, -edge / 2);
        } else if (yInScroll > scroll.getHeight() - edge) {
            scroll.smoothScrollBy(0, edge / 2);
        }
    }

    private void saveOrder() {
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (i > 0) {
                order.append(',');
            }
            int id = grid.getChildAt(i).getId();
            // A box missing from the initial order leaves its position empty.
            for (int j = 0; j < initialOrder.length; j++) {
                // Example: initialOrder holds the ids of A, B and C, and a grid now ordered C, A,
                // B saves "2,0,1". A box whose id is not in initialOrder leaves an empty entry, as
                // in "2,,1".
                if (initialOrder[j] != null && initialOrder[j] == id) {
                    order.append(j);
                    break;
                }
            }
        }
        BaseActivity.getDefaultPrefs().edit().putString(orderPref, order.toString()).apply();
    }
}
