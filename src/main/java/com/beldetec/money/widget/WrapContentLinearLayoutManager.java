/*
 * A LinearLayoutManager that sizes the RecyclerView to its content. onMeasure measures every
 * adapter item through measureChild and adds up their sizes along the orientation, taking the
 * cross-axis size from the first item. It then lets the parent's measure spec override or cap the
 * result.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    /**
     * One reusable buffer that measureChild fills with width and height, including margins, for
     * the current item.
     */
    private final int[] childSize = new int[2];

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] childSize) {
        // Getting a view for each position binds it just for measuring. Recycling it below returns
        // it to the pool so it can be reused during layout.
        View child = recycler.getViewForPosition(position);
        if (child != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);
            child.measure(childWidthSpec, childHeightSpec);
            // Margins are added so the summed size covers the full space each item takes. If a
            // view cannot be obtained, childSize keeps the previous item's values.
            childSize[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            childSize[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(child);
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec,
                          int heightSpec) {
        int width = 0;
        int height = 0;

        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        for (int i = 0; i < getItemCount(); i++) {
            // Unspecified mode lets each item report its natural size rather than one constrained
            // by the parent.
            int specWidth = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
            int specHeight = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
            measureChild(recycler, i, specWidth, specHeight, childSize);

            // For a vertical list with items 200x50, 300x60 and 100x70, height sums to 180 and
            // width is 200, from the first item only. A horizontal list swaps the roles. With no
            // items, both stay 0.
            if (getOrientation() == HORIZONTAL) {
                width += childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }
            } else {
                height += childSize[1];
                if (i == 0) {
                    width = childSize[0];
                }
            }
        }

        // EXACTLY replaces the computed size and AT_MOST caps it. UNSPECIFIED keeps the summed content size.
        if (widthMode == View.MeasureSpec.EXACTLY) width = widthSize;
        else if (widthMode == View.MeasureSpec.AT_MOST) width = Math.min(width, widthSize);
        if (heightMode == View.MeasureSpec.EXACTLY) height = heightSize;
        else if (heightMode == View.MeasureSpec.AT_MOST) height = Math.min(height, heightSize);

        // Continuing the vertical example under an AT_MOST height of 150, the list is measured as
        // 200x150.
        setMeasuredDimension(width, height);
    }
}
