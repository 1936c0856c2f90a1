/*
 * Adapts a list of PurchaseNode items into two row kinds: view type 1000 becomes an
 * ExchangeHeaderHolder, and every other type becomes an ExchangeRowHolder. The RecyclerView
 * overrides at the end only delegate to createRow, bindRow and recycleRow. Two display preferences
 * are read once per adapter and passed to each data row on bind. Both holders reach the screen
 * through the public fragment field.
 */
package com.beldetec.money.purchase;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.recycler.RecyclerAdapter;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

public class ExchangeRowAdapter extends RecyclerAdapter<PurchaseNode> {

    public final PurchaseFragment fragment;

    public ExchangeRowAdapter(PurchaseFragment fragmentParam) {
        super(fragmentParam.getActivity());
        fragment = fragmentParam;
    }

    /**
     * Cached on first use, so a later change to "S60" is only seen by a new adapter. It defaults
     * to true when never set.
     */
    private Boolean sumPrefCache;
    private boolean isSumVisible() {
        if (sumPrefCache == null) {
            sumPrefCache = BaseActivity.getDefaultPrefs().getBoolean("S60", true);
        }
        return sumPrefCache;
    }

    /**
     * Cached the same way for "I16", defaulting to false.
     */
    private Boolean discountPrefCache;
    private boolean isDiscountVisible() {
        if (discountPrefCache == null) {
            discountPrefCache = BaseActivity.getDefaultPrefs().getBoolean("I16", false);
        }
        return discountPrefCache;
    }

    public RecyclerViewHolder createRow(ViewGroup parent, int viewType) {
        // 1000 is the header row type
        if (viewType != 1000) {
            View view = inflate(R.layout.purchase_row_data, parent);
            return new ExchangeRowHolder(this, view);
        }
        View view = inflate(R.layout.purchase_row_header, parent);
        return new ExchangeHeaderHolder(this, view);
    }

    @Override
    protected void hideKeyboard(int caretPosition) {
        // Haptic feedback is requested with a null view here.
        fragment.getMainActivity().hapticFeedback(null);
        InputMethodManager imm = (InputMethodManager) fragment.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the window of the currently focused view is asked to hide the keyboard, and that
        // view then loses focus. Nothing happens when no view has focus.
        View view = fragment.getMainActivity().getWindow().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            view.clearFocus();
        }
    }

    public void recycleRow(RecyclerViewHolder holder) {

        // 1001 is the data row type
        if (holder.getItemViewType() == 1001) {
            // Clearing the listeners keeps callbacks that captured a previous node from firing
            // once the holder is reused. Only type 1001 is cleared, while createRow treats every
            // type other than 1000 as a data row.
            ExchangeRowHolder rowHolder = (ExchangeRowHolder) holder;
            rowHolder.goodsBox.setCallbackListener(null);
            rowHolder.goodsBox.setSaveListener(null);
            rowHolder.qtyBox.setCallbackListener(null);
            rowHolder.discountBox.setCallbackListener(null);
            rowHolder.sumBox.setCallbackListener(null);
            rowHolder.priceBox.setCallbackListener(null);
        }
        // Calls the base implementation directly. Calling onViewRecycled here would reach the
        // override below and loop back into recycleRow.
        super.onViewRecycled(holder);
    }

    public void bindRow(RecyclerViewHolder holder, int position) {
        if (getItemViewType(position) != 1000) {
            ExchangeRowHolder rowHolder = (ExchangeRowHolder) holder;
            rowHolder.bind(position, isSumVisible(), isDiscountVisible());
        } else {
            ExchangeHeaderHolder headerHolder = (ExchangeHeaderHolder) holder;
            headerHolder.bind(position);
        }
    }

    @Override
    protected void afterToggle(int position) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((RecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleRow((RecyclerViewHolder) holder);
    }

}
