/*
 * Shows the title row above a split deal's data row and lets a long press remove it. The text
 * comes from the item's getTitle and is parsed as HTML. The long-press popup has a single remove
 * entry, which asks the adapter to remove the row at its current position.
 */
package com.beldetec.money.deal;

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

public class SplitDealHeaderViewHolder extends RecyclerHeaderHolder {

    private final TextView headerName;

    /**
     * Lets the nested anonymous listeners reach this holder, where a bare this would mean the
     * listener itself.
     */
    private SplitDealHeaderViewHolder getSelf() {

        return this;

    }

    public SplitDealHeaderViewHolder(RecyclerAdapter adapter, View view) {

        super(adapter, view, (ImageView) view.findViewById(R.id.item_arrow));

        headerName = (TextView) view.findViewById(R.id.item_header_name);

    }

    @Override
    public void bind(int position) {

        super.bind(position);

        SplitDealItem item = (SplitDealItem) adapter.items.get(position);

        headerName.setText(AppUtils.fromHtml(item.getTitle(adapter.context))); // Заголовок секции

        // Set again on each bind; the listener reads the adapter at press time instead of keeping
        // the item.
        headerView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                final SplitDealAdapter instance = (SplitDealAdapter) adapter;

                instance.fragment.getMainActivity().hapticFeedback(view);

                PopupMenu popupMenu = new PopupMenu(instance.fragment.getContext(), view);

                popupMenu.getMenu().add(Menu.NONE, R.id.popup_delete, 0, instance.fragment.getString(R.string.popup_remove));

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        instance.fragment.getMainActivity().hapticFeedback(menuItem.getActionView());

                        int id = menuItem.getItemId();

                        if (id == R.id.popup_delete) {

                            // Read at click time rather than taken from bind, because earlier
                            // removals may have shifted this row since it was bound.
                            int position = getSelf().getAdapterPosition();

                            instance.removeItem(position);

                            return true;

                        } else {

                            // Any other entry is reported as handled too.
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
