/*
 * Holds the views of one rate row in a RecyclerView list and forwards taps to
 * CurrencyRateListFragment. rateId is a public field that nothing in this class assigns.
 */
package com.beldetec.money.currency;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;

public class RateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final TextView rateText;
    public Long rateId;
    public final TextView dateText;
    private final CurrencyRateListFragment listener;
    public final ImageView deleteIcon;

    public RateViewHolder(View view, CurrencyRateListFragment listener) {
        super(view);
        this.rateText = (TextView) view.findViewById(R.id.rate_text);
        this.dateText = (TextView) view.findViewById(R.id.date_text);
        this.deleteIcon = (ImageView) view.findViewById(R.id.delete);
        this.listener = listener;
        // Only the click listener is registered; onLongClick is not attached to the view here.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With a null listener, taps are ignored.
        if (listener != null) {
            listener.onItemClick(view, this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
