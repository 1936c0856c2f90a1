/*
 * Common base type the adapter casts every holder to before binding or recycling it.
 */
package com.beldetec.money.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of one row of a RecyclerAdapter.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }
}
