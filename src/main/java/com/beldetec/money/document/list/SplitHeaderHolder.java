/*
 * Binds a header row of the split list. It shows the HTML summary from TransactionRow.describe as
 * the title. On long press it opens a popup with a single remove entry, which removes the item at
 * the holder's current position through the adapter.
 */
package com.beldetec.money.document.list;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.RecyclerAdapter;
import com.beldetec.money.widget.recycler.RecyclerHeaderHolder;

public class SplitHeaderHolder extends RecyclerHeaderHolder {
    private final TextView titleView;

    public SplitHeaderHolder(RecyclerAdapter recyclerAdapter, View itemView) {
        super(recyclerAdapter, itemView, (ImageView) itemView.findViewById(R.id.item_arrow));
        titleView = (TextView) itemView.findViewById(R.id.item_header_name);
    }

    @Override
    public void bind(int position) {
        // Base binding runs first. The title is then set from the row's summary, which is built
        // from the row linked in its header field.
        super.bind(position);

        final TransactionRow row = (TransactionRow) adapter.items.get(position);
        titleView.setText(AppUtils.fromHtml(row.describe(adapter.context)));

        // A new listener is set on each bind, replacing the one left from the row this holder
        // showed before.
        headerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final TransactionAdapter adapter = (TransactionAdapter) SplitHeaderHolder.this.adapter;
                adapter.host.getMainActivity().hapticFeedback(v);

                Context wrapper = adapter.host.getContext();
                PopupMenu popup = new PopupMenu(wrapper, v);
                popup.getMenu().add(0, R.id.popup_delete, 0, adapter.host.getString(R.string.popup_remove));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        adapter.host.getMainActivity().hapticFeedback(item.getActionView());
                        switch (item.getItemId()) {
                            case R.id.popup_delete:
                                // The position is read at click time, because rows may have moved
                                // since bind.
                                final int position = asHolder().getAdapterPosition();
                                adapter.removeItem(position);
                                return true;

                            default:
                                // Every menu item reports the click as handled.
                                return true;
                        }
                    }
                });
                popup.show();

                return true;
            }
        });
    }

    /**
     * Returns this holder, so the anonymous listener can read its adapter position.
     */
    private SplitHeaderHolder asHolder() {
        return this;
    }
}
