/*
 * Holds the single title view of a separator row; the adapter sets its text on bind, and the host
 * is stored but not read here.
 */
package com.beldetec.money.transaction;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldetec.money.R;

/**
 * View holder for separator items
 */
public class SeparatorViewHolder extends RecyclerView.ViewHolder {

    public final TextView title;
    public final TransactionListFragment host;

    public SeparatorViewHolder(View itemView, TransactionListFragment helper) {
        super(itemView);
        title = itemView.findViewById(R.id.item_text);
        host = helper;
    }
}
