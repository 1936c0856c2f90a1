/*
 * Wires a header view and its optional arrow to the owning adapter. Both clicks go to toggleItem,
 * which rebuilds the rows and notifies, and the rebind then calls bind, which reads isExpanded to
 * pick the arrow image.
 */
package com.beldetec.money.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.beldetec.money.R;

/**
 * Holder of a header row. A tap on the header or on its arrow opens or closes the data row below
 * it, and the arrow points up while the row is open.
 */
public class RecyclerHeaderHolder extends RecyclerViewHolder implements View.OnClickListener {

    protected final RecyclerAdapter adapter;
    protected final View headerView;
    protected final ImageView arrowView;

    public RecyclerHeaderHolder(RecyclerAdapter adapter, View headerView, ImageView arrowView) {
        super(headerView);
        this.adapter = adapter;
        this.headerView = headerView;
        this.arrowView = arrowView;
        headerView.setOnClickListener(this);
        // arrowView may be null; the header view alone then takes the clicks.
        if (arrowView != null) {
            arrowView.setOnClickListener(this);
        }
    }

    public void bind(int position) {
        if (arrowView != null) {
            // Called from the adapter's onBindViewHolder, so the arrow is refreshed on the rebind
            // after every toggle.
            arrowView.setImageResource(adapter.isExpanded(position) ? R.drawable.show_details_up : R.drawable.show_details_down);
        }
    }

    @Override
    public void onClick(View v) {
        // The position is read at click time; a holder no longer bound has none.
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            adapter.toggleItem(position);
        }
    }
}
