/*
 * Feeds a RecyclerView of header and data rows for a split deal that belongs to a DealFragment.
 * View type 1000 gets a SplitDealHeaderViewHolder and any other type gets a SplitDealViewHolder.
 * Binding casts the holder by the same rule, so creation and binding must agree. On recycling, the
 * data row's widget listeners are detached before the base recycle logic runs.
 */
package com.beldetec.money.deal;

import android.content.Context;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.beldetec.money.R;
import com.beldetec.money.widget.recycler.RecyclerAdapter;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

public class SplitDealAdapter extends RecyclerAdapter<SplitDealItem> {

    /**
     * Public so both holder classes can reach the fragment's activity, arguments and helpers.
     */
    public final DealFragment fragment;

    @Override
    protected void hideKeyboard(int position) {

        // Haptic feedback fires even when no view has focus; the keyboard is hidden and focus
        // cleared only when a focused view exists.
        fragment.getMainActivity().hapticFeedback(null);

        InputMethodManager imm = (InputMethodManager) fragment.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = fragment.getMainActivity().getWindow().getCurrentFocus();

        if (v != null) {

            IBinder token = v.getWindowToken();

            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            v.clearFocus();

        }

    }

    public void clearCallbacks(RecyclerViewHolder holder) {

        // 1001 - data row
        if (holder.getItemViewType() == 1001) {

            SplitDealViewHolder h = (SplitDealViewHolder) holder;

            h.amountBox.setCallbackListener(null);
            h.partyBox.setCallbackListener(null);
            h.categoryBox.setCallbackListener(null);
            h.currencyBox.setCallbackListener(null);
            h.commentBox.setCallbackListener(null);
            h.projectBox.setCallbackListener(null);
            h.directionBox.setCallbackListener(null);

        }

        // Header rows get the base recycle handling too; only the listener clearing depends on the
        // type.
        super.onViewRecycled(holder);

    }

    @Override
    protected void afterToggle(int position) {


    }

    public SplitDealAdapter(DealFragment fragment) {
        // The base adapter takes the fragment's activity as its context, so the fragment must be
        // attached when this runs.
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        RecyclerViewHolder h = (RecyclerViewHolder) holder;

        bindItemHolder(h, position);

    }

    public void bindItemHolder(RecyclerViewHolder h, int position) {

        // 1000 - header row
        if (getItemViewType(position) != 1000) {

            ((SplitDealViewHolder) h).bind(position);

        } else {

            ((SplitDealHeaderViewHolder) h).bind(position);

        }

    }

    public RecyclerViewHolder createItemHolder(ViewGroup parent, int viewType) {

        RecyclerViewHolder holder;

        if (viewType != 1000) {

            holder = new SplitDealViewHolder(this, inflate(R.layout.split_deal_data, parent));

        } else {

            holder = new SplitDealHeaderViewHolder(this, inflate(R.layout.split_deal_header, parent));

        }

        return holder;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerViewHolder holder = createItemHolder(parent, viewType);

        return holder;

    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

        // Goes through clearCallbacks so the old listeners of a recycled data row, which captured
        // its previous item, stop writing into that item.
        clearCallbacks((RecyclerViewHolder) holder);

    }

}
