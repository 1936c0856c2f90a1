/*
 * Shows a shared list of RecordInfo rows in a RecyclerView using the selection_list_item layout,
 * and lets rows be reordered by dragging or removed by swiping through the ItemTouchAdapter
 * callbacks. SelectionList owns the list and refills it; this adapter reads it when binding and
 * changes it only in onItemMove and onItemDismiss, so both classes always see the same order. A
 * touch-down on a row's icon asks the DragStartListener to start a drag.
 */
package com.beldetec.money.selection;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class SelectionAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    private final DragStartListener listener;
    private final SelectionList owner;
    /**
     * This is the same ArrayList instance the constructor received, not a copy, so changes made by
     * SelectionList show up here after a notify call.
     */
    private final ArrayList<RecordInfo> items;

    public SelectionAdapter(ArrayList<RecordInfo> itemz, DragStartListener dragStartListener, SelectionList pac) {
        listener = dragStartListener;
        owner = pac;
        items = itemz;
    }

    public RecordInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public CatalogItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selection_list_item, parent, false);
        return new CatalogItemHolder(view, owner);
    }

    /**
     * Visible fields go into views, while description, iconName, the hidden flag and id are stored
     * on the holder, where SelectionList's click handlers read them back.
     */
    public void bindItem(final CatalogItemHolder holder, int position) {
        RecordInfo itrc = getItem(position);
        holder.titleView.setText(itrc.name);
        holder.sequenceText = itrc.description;
        holder.hintText = itrc.iconName;
        holder.detailsView.setText(itrc.code);
        // Only a positive value is set as the image; zero or less leaves the image view unchanged.
        if (itrc.level > 0) {
            holder.iconView.setImageResource(itrc.level);
        }
        holder.canDeepCopy = itrc.hidden;
        holder.itemId = itrc.id;
        // Zero shows an empty text rather than "0"; for example, 5 shows "5".
        if (itrc.sortOrder == 0) {
            holder.subQtyView.setText("");
        } else {
            holder.subQtyView.setText("" + itrc.sortOrder);
        }
        if (itrc.enabled) {
            holder.warningView.setVisibility(View.GONE);
        } else {
            holder.warningView.setVisibility(View.VISIBLE);
        }
        // A new listener is set on every bind. It returns false so the icon still gets its normal
        // touch handling, and only ACTION_DOWN starts the drag, so dragging begins as soon as the
        // finger lands.
        holder.iconView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    listener.onStartDrag(holder);
                }
                return false;
            }
        });
        holder.menuIconView.setVisibility(View.GONE);
    }

    @Override
    public boolean canDrop(int curPos, int tarPos) {
        return false;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A swap keeps every other row in place; it is the same as a move when the two positions
        // are neighbours, such as 2 and 3.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // The row is removed from the shared list first, so notifyItemRemoved runs against the new
        // size.
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CatalogItemHolder instances.
        bindItem((CatalogItemHolder) holder, position);
    }

}
