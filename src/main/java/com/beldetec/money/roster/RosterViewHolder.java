/*
 * Holds the views of one roster row and the record id bound to it. A plain tap on the row goes to
 * showItemMenu on the fragment's adapter field, and a long press goes to openItem.
 */
package com.beldetec.money.roster;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;

public class RosterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public final ImageView warningIcon;
    public final TextView titleText;
    public final TextView detailsText;
    public final ImageView icon;
    public final ImageView menuIcon;
    public final RecordListFragment fragment;

    /**
     * Not final, because the adapter writes it on every bind and a recycled holder takes on a new
     * row's id.
     */
    public long itemId;

    public RosterViewHolder(View itemView, RecordListFragment fragment) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.item_text);
        detailsText = (TextView) itemView.findViewById(R.id.item_details);
        icon = (ImageView) itemView.findViewById(R.id.item_image);
        warningIcon = (ImageView) itemView.findViewById(R.id.warning);
        menuIcon = (ImageView) itemView.findViewById(R.id.menu_icon);
        this.fragment = fragment;

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(fragment != null) {
            fragment.adapter.showItemMenu(view, this);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The long press is consumed only when a fragment is present, so no click follows it;
        // otherwise false leaves normal handling in place.
        if(fragment != null) {
            fragment.adapter.openItem(view, this);
            return true;
        }
        return false;
    }
}
