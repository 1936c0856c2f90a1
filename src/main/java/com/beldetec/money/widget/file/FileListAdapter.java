/*
 * Binds the FileItem list owned by FileListManager to rows of a RecyclerView. The manager passes
 * its own ArrayList in, so refreshes, drag moves and dismissals all act on the same list. Tapping
 * a row's content calls the manager's selectItem in folder mode or onItemClick otherwise. A touch
 * down on the icon starts a drag through the DragStartListener.
 */
package com.beldetec.money.widget.file;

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

public class FileListAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    private final DragStartListener dragListener;
    private final ArrayList<FileItem> items;
    private final FileListManager manager;

    public FileListAdapter(ArrayList<FileItem> items, DragStartListener dragListener, FileListManager manager) {
        this.dragListener = dragListener;
        this.manager = manager;
        this.items = items;
    }

    public FileItem getItem(int i) {
        return items.get(i);
    }

    public FileViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_item, parent, false);
        return new FileViewHolder(view, manager);
    }

    public void bindHolder(final FileViewHolder holder, final int position) {
        FileItem item = getItem(position);
        holder.nameText.setText(item.name);
        // The holder keeps a copy of the item's path, type and id, so the click handlers can act
        // without looking the item up again.
        holder.path = item.path;
        holder.iconView.setImageResource(item.iconResId);
        holder.isDirectory = item.isDirectory;
        holder.id = item.id;
        // click listener
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manager.dialog.isFolderMode()) {
                    // select folder
                    manager.selectItem((View) v.getParent().getParent(), holder);
                } else {
                    manager.onItemClick((View) v.getParent().getParent(), holder);
                }
            }
        });

        // handle touch to initiate drag and sort
        holder.iconView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(holder);
                }
                // Returns false so the touch is not consumed after the drag has been started.
                return false;
            }
        });
    }

    /**
     * Controls if item can be dropped over another one
     *
     * @return true if one item can drop over the other
     */
    @Override
    public boolean canDrop(int fromPosition, int toPosition) {
        // Returns false for every pair of positions.
        return false;
    }

    /**
     * Moves an item from one position to another
     *
     * @return true if succeeded
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries in the shared list, so the manager's item order changes as well.
        // The ids are not renumbered.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Removes the item on a given position
     */
    @Override
    public void onItemDismiss(int position) {
        // Removes the entry from the shared list, so the item is gone until the next refreshFiles
        // rebuilds it.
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
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((FileViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }
}
