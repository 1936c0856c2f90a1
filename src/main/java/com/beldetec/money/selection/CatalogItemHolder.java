/*
 * Holds the views of one selection list row and routes taps to the SelectionList given at
 * construction. A click calls onItemSelected and a long click calls onItemClick, each passing the
 * tapped view and this holder; with a null listener, taps do nothing.
 */
package com.beldetec.money.selection;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;

public class CatalogItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final TextView titleView;
    public final TextView detailsView;
    public final ImageView iconView;
    public final ImageView warningView;
    public final TextView subQtyView;
    public final ImageView menuIconView;
    /**
     * The constructor leaves these public fields null; the boxed types keep null distinct from
     * false or 0.
     */
    public String sequenceText;
    public String hintText;
    public Boolean canDeepCopy;
    public Long itemId;
    public final SelectionList clickListener;

    public CatalogItemHolder(View itemView, SelectionList listener) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.item_text);
        detailsView = (TextView) itemView.findViewById(R.id.item_details);
        iconView = (ImageView) itemView.findViewById(R.id.item_image);
        warningView = (ImageView) itemView.findViewById(R.id.warning);
        subQtyView = (TextView) itemView.findViewById(R.id.sub_qty);
        menuIconView = (ImageView) itemView.findViewById(R.id.menu_icon);
        this.clickListener = listener;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onItemSelected(v, this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (clickListener != null) {
            clickListener.onItemClick(v, this);
            return true;
        }
        return false;
    }
}
