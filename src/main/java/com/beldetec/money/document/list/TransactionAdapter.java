/*
 * Adapter of the split transaction list. View type 1000 builds a SplitHeaderHolder and any other
 * type builds a SplitDataHolder, and binding dispatches the same way. It exposes the hosting
 * TransactionFragment to both holder types, hides the soft keyboard on request, and detaches
 * data-row listeners when holders are recycled.
 */
package com.beldetec.money.document.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.beldetec.money.R;
import com.beldetec.money.widget.recycler.RecyclerAdapter;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

public class TransactionAdapter extends RecyclerAdapter<TransactionRow> {
    /**
     * Owning fragment. Holders reach its views, arguments and helper methods through this field.
     */
    public final TransactionFragment host;

    public TransactionAdapter(TransactionFragment host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 1000) //1000 - header row
            return new SplitDataHolder(this, inflate(R.layout.split_transaction_data, parent));
        else
            return new SplitHeaderHolder(this, inflate(R.layout.split_transaction_header, parent));
    }

    @Override
    protected void hideKeyboard(int position) {
        host.getMainActivity().hapticFeedback(null);

        InputMethodManager inp = (InputMethodManager) host.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedChild = host.getMainActivity().getWindow().getCurrentFocus();
        // Hiding the keyboard needs a focused view's window token, so nothing happens when no view
        // has focus. Focus is cleared afterwards so the field does not keep it.
        if (focusedChild != null) {
            inp.hideSoftInputFromWindow(focusedChild.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            focusedChild.clearFocus();
        }
    }

    @Override
    public void onViewRecycled(RecyclerViewHolder holder) {
        // Clears the listeners of the listed boxes so they stop writing into the previously bound
        // row until bind attaches new ones.
        if (holder.getItemViewType() == 1001) { //1001 - data row
            final SplitDataHolder dataHolder = (SplitDataHolder) holder;
            dataHolder.amountBox.setCallbackListener(null);
            dataHolder.partyBox.setCallbackListener(null);
            dataHolder.categoryBox.setCallbackListener(null);
            dataHolder.currencyBox.setCallbackListener(null);
            dataHolder.commentBox.setCallbackListener(null);
            dataHolder.projectBox.setCallbackListener(null);
            dataHolder.directionBox.setCallbackListener(null);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // The view type decides the holder cast, matching onCreateViewHolder.
        if (getItemViewType(position) != 1000) {
            ((SplitDataHolder) holder).bind(position);
        } else {
            ((SplitHeaderHolder) holder).bind(position);
        }
    }

    @Override
    protected void afterToggle(int position) {

    }
}
