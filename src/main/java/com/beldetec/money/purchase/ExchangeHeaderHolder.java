/*
 * Binds a header row of the goods list. It shows the node's parent description as HTML and lets a
 * long press on the arrow remove the row through a one-item popup menu. It relies on being created
 * by ExchangeRowAdapter, whose fragment it uses for haptic feedback, context and strings.
 */
package com.beldetec.money.purchase;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.RecyclerAdapter;
import com.beldetec.money.widget.recycler.RecyclerHeaderHolder;

public class ExchangeHeaderHolder extends RecyclerHeaderHolder {

	private final TextView titleView;
	
	public ExchangeHeaderHolder(RecyclerAdapter adapter, View view) {
		super(adapter, view, (ImageView) view.findViewById(R.id.item_arrow));

		titleView = (TextView) view.findViewById(R.id.item_header_name);
	}

	/**
	 * Gives the anonymous listeners below a reference to this holder, since inside them "this"
	 * means the listener.
	 */
	private ExchangeHeaderHolder getExchangeHeaderHolder() {
		return this;
	}
	
	@Override
	public void bind(int position) {
		super.bind(position);
		
		PurchaseNode parentNode = (PurchaseNode)adapter.items.get(position);
		titleView.setText(AppUtils.fromHtml(parentNode.describeParent(adapter.context)));

        arrowView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // The cast holds because ExchangeRowAdapter.createRow builds this holder type for
                // header rows.
                final ExchangeRowAdapter rowAdapter = (ExchangeRowAdapter) adapter;
                rowAdapter.fragment.getMainActivity().hapticFeedback(v);

                PopupMenu popupMenu = new PopupMenu(rowAdapter.fragment.getContext(), v);
                popupMenu.getMenu().add(Menu.NONE, R.id.popup_delete, Menu.NONE, rowAdapter.fragment.getString(R.string.popup_remove));
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        rowAdapter.fragment.getMainActivity().hapticFeedback(item.getActionView());
                        switch (item.getItemId()) {
                            case R.id.popup_delete: {
                                // The position is read when the item is clicked, not when the row
                                // was bound, so the right row is removed even if items shifted in
                                // between.
                                int caretPosition = getExchangeHeaderHolder().getAdapterPosition();
                                rowAdapter.removeItem(caretPosition);
                                return true;
                            }
                            default:
                                // Any other item is still reported as handled.
                                return true;
                        }
                    }
                });

                popupMenu.show();
                return true;
            }

        });
	}

}
