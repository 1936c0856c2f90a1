/*
 * Binds an IconAdapter to a grid of icons and reports a tapped icon to the owning dialog's host.
 * The constructor stores its arguments, builds the adapter from the host activity cast to
 * MainActivity, and installs a click listener. The listener gives haptic feedback, reads the icon
 * name from the tapped cell's IconViewHolder tag, passes it to onIconSelected and dismisses the
 * dialog.
 */
package com.beldetec.money.util;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.recycler.RecyclerDialog;

import java.util.ArrayList;

/**
 * Icon picker utility.
 *
 */
public class IconPicker {

    /** View owner of the picker. */
    private final RecyclerDialog owner;
    private final ArrayList<IconItem> items;
    private IconAdapter adapter;
    private final GridView grid;

    /**
     * Creates icon picker view for the provided root view.
     *
     * @param dialog - root dialog
     * @param grid   - grid view
     * @param items  - items to use
     */
    public IconPicker(final RecyclerDialog dialog, final GridView grid, final ArrayList<IconItem> items) {
        owner = dialog;
        this.grid = grid;
        this.items = items;

        adapter = new IconAdapter((MainActivity) dialog.host.activity, R.layout.dialog_icon_selection_item, items);
        this.grid.setAdapter(adapter);
        this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (dialog.host.activity instanceof MainActivity) {
                    ((MainActivity) dialog.host.activity).hapticFeedback(view);
                }

                // The tag is the holder that IconAdapter.getView sets on each cell, so its
                // iconName belongs to the tapped position.
                final IconViewHolder viewHolder = (IconViewHolder) view.getTag();
                dialog.host.onIconSelected(viewHolder.iconName);
                dialog.dismiss();
            }
        });
    }
}
