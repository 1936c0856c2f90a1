/*
 * Lets a row's handle ask its list to begin dragging that row's holder.
 */
package com.beldetec.money.widget.recycler;

import android.support.v7.widget.RecyclerView;

/**
 * Starts the drag of a row, usually when its handle is touched.
 */
public interface DragStartListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
