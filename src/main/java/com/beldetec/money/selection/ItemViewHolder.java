/*
 * Holds the views of one catalog row with the id, folder flag and label of the record shown in it,
 * and turns taps and long presses on the row into calls on the host's controller.
 */
package com.beldetec.money.selection;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public final TextView titleView;
    public final TextView detailsView;
    public final ImageView imageView;
    public final ImageView warningView;
    public final TextView qtyView;
    public final ImageView menuIconView;
    public final ImageView deviceView;

    /**
     * Set from outside when a row is bound and read back by the click handlers; id 0 marks the up
     * row.
     */
    public long itemId;
    public boolean isFolder;
    public String label;
    public final CatalogListFragment host;
    public final TextView manualSortView;

    public ItemViewHolder(View itemView, CatalogListFragment host) {
        super(itemView);
        titleView = itemView.findViewById(R.id.item_text);
        detailsView = itemView.findViewById(R.id.item_details);
        manualSortView = itemView.findViewById(R.id.manual_sorting_value);
        imageView = itemView.findViewById(R.id.item_image);
        warningView = itemView.findViewById(R.id.warning);
        qtyView = itemView.findViewById(R.id.sub_qty);
        menuIconView = itemView.findViewById(R.id.menu_icon);
        deviceView = itemView.findViewById(R.id.device);
        this.host = host;
        // The holder listens on the whole row view, not on single child views.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Without a host, taps are ignored.
        if(host != null){
            host.controller.onItemClick(v, this);
        }

    }

    @Override
    public boolean onLongClick(View v) {
        if(host != null){
            // If the row shows a menu icon, a long press acts like tapping it. Otherwise the record
            // is opened.
            if(menuIconView != null && menuIconView.getVisibility() == View.VISIBLE){
                menuIconView.callOnClick();
            }else{
                host.controller.openItem(v, this);
            }
            return true;// in any case it was handled
        }
        // Returning false lets the long press go on to other handling when there is no host.
        return false;
    }
}
