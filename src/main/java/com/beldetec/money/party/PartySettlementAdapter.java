/*
 * Shows PartyRow entries in a RecyclerView and supports drag reordering and swipe removal through
 * ItemTouchAdapter. The adapter keeps the list it is given by reference, so getItems, addItems,
 * onItemMove and onItemDismiss all act on that one list. addItems appends without sending a change
 * notification. Each bound holder receives its row's linked id and type, and all holders share the
 * PartyFragment listener.
 */
package com.beldetec.money.party;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.ItemTouchAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class PartySettlementAdapter extends RecyclerView.Adapter<PartyViewHolder> implements ItemTouchAdapter {

    /**
     * Handed to every holder this adapter creates, so all row interactions reach the same
     * fragment.
     */
    private final PartyFragment listener;
    private final ArrayList<PartyRow> settlements;

    public PartySettlementAdapter(ArrayList<PartyRow> settlements, PartyFragment listener) {
        this.listener = listener;
        this.settlements = settlements;
    }

    public PartyRow getItem(int position) {
        return settlements.get(position);
    }

    public PartyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.party_settlements_list_item, parent, false);
        return new PartyViewHolder(view, listener);
    }

    public ArrayList<PartyRow> getItems() {
        return settlements;
    }

    public void bindItem(PartyViewHolder holder, final int position) {
        final PartyRow mPartySettlement = getItem(position);
        // fromHtml is skipped for a null amount, which then clears the amount text.
        holder.amountView.setText(mPartySettlement.amountText == null ? null : AppUtils.fromHtml(mPartySettlement.amountText));
        holder.mainView.setText(mPartySettlement.detailsText);
        // The secondary line is set to GONE, taking no space, when mainText is null, empty or only
        // whitespace.
        if (mPartySettlement.mainText != null && !"".equals(mPartySettlement.mainText.trim())) {
            holder.detailsView.setText(mPartySettlement.mainText);
            holder.detailsView.setVisibility(View.VISIBLE);
        } else {
            holder.detailsView.setVisibility(View.GONE);
        }

        // Rebinding overwrites these fields on a recycled holder, so they always describe the row
        // currently shown.
        holder.rowId = mPartySettlement.linkedId;
        holder.rowType = mPartySettlement.rowType;
    }

    public void addItems(ArrayList<PartyRow> items) {
        this.settlements.addAll(items);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries, then reports the move to the view; returning true accepts it.
        Collections.swap(settlements, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // The entry is removed before the notification, so getItemCount already reflects the
        // removal.
        settlements.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean canDrop(int source, int target) {
        // Always returns false, so every drop target is refused.
        return false;
    }

    @Override
    public int getItemCount() {
        return settlements.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(PartyViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public PartyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
