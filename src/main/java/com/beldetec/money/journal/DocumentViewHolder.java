/*
 * Holds one journal row's views and forwards its clicks to the fragment's presenter, copying
 * nothing itself. A tap always goes to onItemClick; a long press either triggers the row's visible
 * menu icon or goes to onItemLongClick. Both do nothing when the fragment reference is null.
 */
package com.beldetec.money.journal;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;

public class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * documentId and title are read by the presenter's click handlers to choose which document to
	 * open, so they must match the bound row.
	 */
	public long documentId;
	public final TextView titleText;
	public final TextView detailsText;
	public final TextView balanceText;
	public final ImageView itemImage;
	public final ImageView categoryImage;
	public final ImageView deviceImage;
	public final ImageView menuIcon;
	public final JournalListFragment adapter;
	public long categoryId;
	public String title;
	public boolean flagged;

	public DocumentViewHolder(View rowView, JournalListFragment adapter) {

		super(rowView);

		titleText = (TextView) rowView.findViewById(R.id.item_text);
		detailsText = (TextView) rowView.findViewById(R.id.item_details);
		balanceText = (TextView) rowView.findViewById(R.id.account_balance);
		itemImage = (ImageView) rowView.findViewById(R.id.item_image);
		categoryImage = (ImageView) rowView.findViewById(R.id.category_image);
		deviceImage = (ImageView) rowView.findViewById(R.id.device);
		menuIcon = (ImageView) rowView.findViewById(R.id.menu_icon);
		this.adapter = adapter;

		rowView.setOnClickListener(this);
        rowView.setOnLongClickListener(this);

	}

	@Override
	public void onClick(View v) {

        if ( adapter != null ){
            adapter.presenter.onItemClick(v, this);
        }

	}

    @Override
    public boolean onLongClick(View v) {

        if ( adapter != null ){

            // Rows that show a menu icon open that menu on a long press instead of the presenter's
            // long-click handling.
            if ( menuIcon != null && menuIcon.getVisibility() == View.VISIBLE ){
                // let the menu icon handle the long press
                menuIcon.callOnClick();
            } else {
                adapter.presenter.onItemLongClick(v, this);
            }

            // Returning true marks the long press as consumed, so no further click handling
            // follows.
            return true;

        }

        // Without a fragment the long press is reported as unhandled.
        return false;

    }

}
