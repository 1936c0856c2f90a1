/*
 * Turns ItemTouchHelper gestures into ItemTouchAdapter calls. onMove forwards each swap and
 * records in dropTarget the row the dragged one is held over without moving. onChildDraw clears
 * that record once the dragged row leaves the target's bounds. clearView, at the end of the
 * gesture, offers the drop and resets the record, so dropTarget is state that lasts for one drag
 * only.
 */
package com.beldetec.money.widget.recycler;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Touch callback for an ItemTouchHelper over an ItemTouchAdapter. Drags start from the rows'
 * handles through DragStartListener, never by a long press. A dragged row changes places with the
 * rows it passes; released over a row it did not change places with, it is offered to that row
 * through canDrop. A swipe to either side dismisses the row.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;
    private final boolean dragEnabled;
    private final boolean swipeEnabled;
    // Position of the row the dragged row was last held over without moving, or -1
    private int dropTarget = -1;

    /**
     * Drag and swipe are both enabled.
     */
    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this(adapter, true, true);
    }

    /**
     * Swipe is disabled.
     */
    public ItemTouchCallback(ItemTouchAdapter adapter, boolean dragEnabled) {
        this(adapter, dragEnabled, false);
    }

    public ItemTouchCallback(ItemTouchAdapter adapter, boolean dragEnabled, boolean swipeEnabled) {
        this.adapter = adapter;
        this.dragEnabled = dragEnabled;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long press off, a drag begins only through an explicit ItemTouchHelper.startDrag
        // call.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = 0;
        if (dragEnabled) {
            // Grid rows may also move sideways.
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
        }
        // START and END follow layout direction, so a swipe either way dismisses in both
        // left-to-right and right-to-left layouts.
        int swipeFlags = swipeEnabled ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // onMove may reorder the adapter, so the position of source is read again below instead of
        // reusing from. Example: dragging row 2 over row 5 with no move leaves it at 2, so
        // dropTarget becomes 5; after a move it is at 5 and the target is cleared.
        boolean moved = adapter.onItemMove(from, to);
        // A row that kept its place is held over the target, which may take it on release.
        dropTarget = source.getAdapterPosition() == from ? to : -1;
        // Returning true tells ItemTouchHelper that the rows were swapped.
        return moved;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // A row dragged off the row it was held over no longer targets it.
        if (dropTarget >= 0 && actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive
                && !isOverDropTarget(recyclerView, viewHolder.itemView, dX, dY)) {
            dropTarget = -1;
        }
    }

    /**
     * Tests whether the dragged view, shifted by the drag offset, overlaps the target row on both
     * axes. Example: a 100 px wide view at left 0 with dX 150 spans 150 to 250 and overlaps a
     * target from 200 to 300. A target that is not laid out has no holder and counts as not
     * overlapped.
     */
    private boolean isOverDropTarget(RecyclerView recyclerView, View view, float dX, float dY) {
        RecyclerView.ViewHolder target = recyclerView.findViewHolderForAdapterPosition(dropTarget);
        if (target == null) {
            return false;
        }
        View t = target.itemView;
        float left = view.getLeft() + dX;
        float top = view.getTop() + dY;
        return left < t.getRight() && left + view.getWidth() > t.getLeft()
                && top < t.getBottom() && top + view.getHeight() > t.getTop();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swiped row's current position goes to the adapter, which does the removal itself.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Called when the drag or swipe ends, so this is the drop.
        int position = viewHolder.getAdapterPosition();
        // No drop is offered after a swipe, after a drag that ended without a target, when the
        // holder has left the adapter, or when the row ended on the target's own position.
        if (dropTarget >= 0 && position != RecyclerView.NO_POSITION && position != dropTarget) {
            adapter.canDrop(position, dropTarget);
        }
        // Reset after every gesture, so a later swipe or drag never sees an old target.
        dropTarget = -1;
    }
}
