/*
 * Keeps every row in allItems as header and data pairs and derives items, the list RecyclerView
 * sees, from it in refreshDisplayed. Every mutator changes allItems, openHeaders or displayMode,
 * then rebuilds items and calls notifyDataSetChanged (setItems only when refresh is set).
 * Positions passed in and out are therefore always positions in items, never in allItems. The base
 * binding only sets header arrows; subclasses supply the holders and the rest of the binding.
 */
package com.beldetec.money.widget.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Adapter over pairs of rows: a header followed by its data row. getItems holds every row in that
 * order; items holds the rows on screen, by adapter position. In display mode 0 every row is on
 * screen; in display mode 1 a data row shows only while its header is open, and a tap on a header
 * opens or closes it.
 */
public abstract class RecyclerAdapter<T extends RecyclerItemBase> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    /** Rows on screen, by adapter position. */
    public final ArrayList<T> items = new ArrayList<>();
    /** Every row: header, data, header, data... */
    private final ArrayList<T> allItems = new ArrayList<>();
    /** Headers whose data row is open. */
    private final Set<T> openHeaders = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
    private final LayoutInflater inflater;
    /**
     * 0 shows every data row. Any other value shows only the data rows of open headers, because
     * refreshDisplayed and isExpanded test only for 0.
     */
    private int displayMode = 0;

    public RecyclerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Runs before a header opens or closes, so no field of a row leaving the screen keeps focus.
     */
    protected abstract void hideKeyboard(int position);

    /**
     * Runs after a header has opened or closed.
     */
    protected abstract void afterToggle(int position);

    protected View inflate(int layoutRes, ViewGroup parent) {
        return inflater.inflate(layoutRes, parent, false);
    }

    /**
     * Rebuilds the rows on screen from every row and the open headers.
     */
    private void refreshDisplayed() {
        items.clear();
        // Walks allItems two at a time, and a header with no data row after it is shown alone.
        // Example: [H0, D0, H1, D1] in mode 1 with H1 open gives items [H0, H1, D1].
        for (int i = 0; i < allItems.size(); i += 2) {
            T header = allItems.get(i);
            items.add(header);
            if (i + 1 < allItems.size() && (displayMode == 0 || openHeaders.contains(header))) {
                items.add(allItems.get(i + 1));
            }
        }
    }

    /**
     * The header of the pair the row on screen at position belongs to, or null.
     */
    private T headerAt(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        int index = allItems.indexOf(items.get(position));
        // indexOf matches by equals, which for rows without their own equals means the same
        // object. Rounding the index down to even finds the pair's header: a data row at index 5
        // gives index 4, and a header at 4 gives itself.
        return index < 0 ? null : allItems.get(index - index % 2);
    }

    public void addItem(T header, T data) {
        allItems.add(header);
        allItems.add(data);
        refreshDisplayed();
        notifyDataSetChanged();
    }

    public void collapseAll() {
        openHeaders.clear();
        refreshDisplayed();
        notifyDataSetChanged();
    }

    /**
     * Opens the pair of the row at position so its data row shows; with collapseOthers every
     * other pair is closed first.
     */
    public void focusItem(int position, boolean collapseOthers) {
        T header = headerAt(position);
        if (header != null) {
            if (collapseOthers) {
                openHeaders.clear();
            }
            openHeaders.add(header);
            refreshDisplayed();
            notifyDataSetChanged();
        }
    }

    /**
     * Opens or closes the pair whose header is at position.
     */
    public void toggleItem(int position) {
        T header = headerAt(position);
        if (header != null) {
            // Runs before items is rebuilt, while position still names the tapped row.
            hideKeyboard(position);
            // remove returns false when the header was closed, which then opens it.
            if (!openHeaders.remove(header)) {
                openHeaders.add(header);
            }
            refreshDisplayed();
            notifyDataSetChanged();
            // The header keeps this position after the toggle, since only the data row below it
            // comes or goes.
            afterToggle(position);
        }
    }

    public boolean isExpanded(int position) {
        T header = headerAt(position);
        // In mode 0 every pair counts as open, and a data row's position answers for its own pair.
        return header != null && (displayMode == 0 || openHeaders.contains(header));
    }

    /**
     * Removes the pair of the row at position, header and data row together.
     */
    public void removeItem(int position) {
        T header = headerAt(position);
        if (header != null) {
            int index = allItems.indexOf(header);
            // The data row goes first, so index still points at the header when the header is
            // removed.
            if (index + 1 < allItems.size()) {
                allItems.remove(index + 1);
            }
            allItems.remove(index);
            openHeaders.remove(header);
            refreshDisplayed();
            notifyDataSetChanged();
        }
    }

    /**
     * Every row, header and data rows in pairs.
     */
    public ArrayList<T> getItems() {
        // The live list: changing it directly leaves items stale until the next mutator rebuilds
        // it.
        return allItems;
    }

    /**
     * The rows on screen, by adapter position.
     */
    public ArrayList<T> getDisplayedRows() {
        return items;
    }

    /**
     * Replaces every row with the given pairs, all closed; with refresh the list is redrawn.
     */
    public void setItems(ArrayList<T> rows, boolean refresh) {
        // rows must be in header, data order. Their references are copied into allItems, so later
        // changes to the rows list do not reach the adapter. Without refresh, items changes with
        // no notify, and the caller must notify before RecyclerView reads it again.
        allItems.clear();
        openHeaders.clear();
        if (rows != null) {
            allItems.addAll(rows);
        }
        refreshDisplayed();
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        refreshDisplayed();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public long getItemId(int position) {
        // A row keeps its id while it moves, as stable ids require.
        return System.identityHashCode(items.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates must be a RecyclerViewHolder, or this cast fails.
        onBindViewHolder((RecyclerViewHolder) holder, position);
    }

    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // Only header holders are bound here; an overriding subclass binds its data rows.
        if (holder instanceof RecyclerHeaderHolder) {
            ((RecyclerHeaderHolder) holder).bind(position);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((RecyclerViewHolder) holder);
    }

    public void onViewRecycled(RecyclerViewHolder holder) {
        super.onViewRecycled(holder);
    }
}
