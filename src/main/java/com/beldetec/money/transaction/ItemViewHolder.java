/*
 * Holds the views of one list item and passes taps to the presenter. A click goes to onItemClick;
 * a long click opens the popup menu when the menu icon is visible and otherwise goes to
 * onItemLongClick. The adapter fills in itemId and draft on each bind.
 */
package com.beldetec.money.transaction;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;

/**
 * View holder for transactions and documents
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public final TextView title;
    public final ImageView icon;
    public final ImageView menuIcon;
    public final ImageView categoryIcon;
    public final ImageView deviceIcon;
    public final TextView details;
    public final TransactionListFragment host;
    /**
     * Set on every bind; the adapter hides the menu when this is 0.
     */
    public long itemId;
    public boolean draft;

    public ItemViewHolder(View itemView, TransactionListFragment helper) {
        super(itemView);
        title = itemView.findViewById(R.id.item_text);
        details = itemView.findViewById(R.id.item_details);
        icon = itemView.findViewById(R.id.item_image);
        categoryIcon = itemView.findViewById(R.id.category_image);
        menuIcon = itemView.findViewById(R.id.menu_icon);
        deviceIcon = itemView.findViewById(R.id.device);

        host = helper;

        // set listener
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (host != null) {
            host.listHelper.onItemClick(view, this);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Consumes the long click only when a host exists; otherwise it returns false and the
        // event passes on.
        if (host != null) {
            if (menuIcon != null && menuIcon.getVisibility() == View.VISIBLE) {
                // open menu
                menuIcon.callOnClick();
            } else {
                host.listHelper.onItemLongClick(view, this);
            }
            return true;
        }
        return false;
    }
}
