package com.beldetec.money.widget.recycler;

/**
 * Adapter side of ItemTouchCallback: moves rows while they are dragged, removes swiped rows and
 * takes a row dropped onto another one.
 */
public interface ItemTouchAdapter {

    /**
     * Moves an item from one position to another during a drag.
     *
     * @return true if the item was moved
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Removes the item on a given position after a swipe.
     */
    void onItemDismiss(int position);

    /**
     * Called when a dragged item is released over an item it did not change places with.
     *
     * @return true if the adapter took the item dropped over the other one
     */
    boolean canDrop(int fromPosition, int toPosition);
}
