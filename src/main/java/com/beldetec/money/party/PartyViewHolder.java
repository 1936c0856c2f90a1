/*
 * Holds the three text views of one party row and forwards long clicks to the owning
 * PartyFragment, which opens the linked record.
 */
package com.beldetec.money.party;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldetec.money.R;

public class PartyViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

    /**
     * Public and mutable; onItemLongClick acts only when both of these are non-null.
     */
    public Long rowId;
    public String rowType;
    public final TextView amountView;
    public final TextView mainView;
    public final TextView detailsView;

    private final PartyFragment owner;

    public PartyViewHolder(View view, PartyFragment dialogChooser) {
        super(view);

        view.setOnLongClickListener(this);

        this.owner = dialogChooser;

        mainView = (TextView) view.findViewById(R.id.main);
        amountView = (TextView) view.findViewById(R.id.amount);
        detailsView = (TextView) view.findViewById(R.id.details);
    }

    @Override
    public boolean onLongClick(View v) {
        // The event is consumed only when an owner exists.
        if (owner != null) {
            owner.onItemLongClick(v, this);
            return true;
        }
        return false;
    }

}
