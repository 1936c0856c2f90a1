/*
 * Backs a drag-sortable RecyclerView of catalog records kept in a caller-owned list of RecordInfo.
 * It binds each row's text, icons and overflow menu, and hands menu actions to the
 * CatalogListFragment. Dragging goes through the ItemTouchAdapter callbacks: onItemMove swaps rows
 * in the list as the dragged row passes over them and records the latest position in
 * dragStartPosition, and canDrop then asks the fragment's controller to move the record by id.
 * When preference I39 is on, moves also keep the numeric ranks stored in each record's comment in
 * step, writing them to column L47 of the fragment's table.
 */
package com.beldetec.money.selection;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.migration.SearchFragment;
import com.beldetec.money.roster.lookup.DateLookup;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchAdapter;
import com.beldetec.money.widget.recycler.fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class CatalogAdapter extends RecyclerView.Adapter<ItemViewHolder> implements ItemTouchAdapter, FastScrollRecyclerView.SectionTitleProvider {
    /**
     * This is the same list object the caller passed in, so the swaps, removals and rank updates
     * made here change the caller's list directly.
     */
    private final ArrayList<RecordInfo> items;
    private final DragStartListener listener;
    private final CatalogListFragment catalog;
    /**
     * Adapter position the dragged row last reached; onItemMove sets it and reorderItems reads it
     * when the drop is handled.
     */
    private int dragStartPosition;
    /**
     * Assigned only in the constructor from preference I13 (default false), so a later change to
     * that preference shows only in adapters created afterwards; it decides whether the rank text
     * is shown.
     */
    private boolean sequentialNumbering = false;

    public CatalogAdapter(ArrayList<RecordInfo> items, DragStartListener listener, CatalogListFragment catalog) {
        this.listener = listener;
        this.catalog = catalog;
        this.items = items;
        sequentialNumbering = BaseActivity.getDefaultPrefs().getBoolean("I13", false);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Runs on drop. A negative insertPosition such as -1 skips the move; otherwise the controller
     * moves the record at dropPosition relative to the one at insertPosition by their ids, and the
     * row at dragStartPosition is reported as removed.
     */
    private void reorderItems(int dropPosition, int insertPosition) {
        if(insertPosition > -1) {
            catalog.controller.moveItem(getItem(dropPosition).id, getItem(insertPosition).id);
            this.notifyItemRemoved(dragStartPosition);
        }
    }

    /**
     * Inflates catalog_list_item without attaching it to parent, since the RecyclerView attaches
     * rows itself, and gives the holder the fragment.
     */
    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalog_list_item,
                parent, false);
        return new ItemViewHolder(view, catalog);
    }

    /**
     * Text for the fast-scroll bubble at this position, taken from the record's name.
     */
    @Override
    public String getSectionTitle(int position) {
        return getItem(position).name;
    }

    /**
     * Stores comment as the L47 value of row itemId in the fragment's table. The values are bound
     * rather than spliced into the SQL, so any text is stored as is; only the table name is
     * concatenated. If execute throws, setTransactionSuccessful is skipped and endTransaction
     * rolls the update back.
     */
    public void updateItemCode(long itemId, String comment) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement prog=db.compileStatement("UPDATE " + catalog.getTableName() + " SET L47 =? WHERE id = ? ");
            prog.bindString(1, comment);
            prog.bindLong(2, itemId);
            prog.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fills a possibly recycled holder from the record at position and wires its drag handle and
     * overflow menu; the listeners are replaced on every bind, so they refer to the record bound
     * last.
     */
    public void bindHolder(final ItemViewHolder holder, int position) {
        RecordInfo item = getItem(position);
        holder.titleView.setText(item.name);
        holder.detailsView.setText(item.code == null ? null : AppUtils.fromHtml(item.code));
        // level doubles as a drawable resource id; zero or less leaves whatever image the holder
        // already shows.
        if(item.level > 0) {
            holder.imageView.setImageResource(item.level);
        }
        holder.isFolder = item.hidden;
        holder.itemId = item.id;
        holder.label = item.name;
        // A sortOrder of 0 shows empty text instead of the digit 0.
        if(item.sortOrder == 0) {
            holder.qtyView.setText("");
        } else {
            holder.qtyView.setText(item.sortOrder+"");
        }
        if(item.enabled) {
            holder.warningView.setVisibility(View.GONE);
        } else {
            holder.warningView.setVisibility(View.VISIBLE);
        }

        // The device icon appears only for records with a positive parentId and a non-negative
        // position; a positive position is used as the drawable id, and zero falls back to the
        // cloud-sync icon.
        if(item.parentId > 0 && item.position >= 0) {
            holder.deviceView.setVisibility(View.VISIBLE);
            if(item.position > 0) {
                holder.deviceView.setImageResource(item.position);
            } else {
                holder.deviceView.setImageResource(DateLookup.CLOUD_SYNC.getIconResId());
            }
        } else {
            holder.deviceView.setVisibility(View.GONE);
        }

        // With sequential numbering on, the rank stored in comment is shown, and a null comment
        // becomes empty text.
        if(sequentialNumbering) {
            holder.manualSortView.setText(item.comment == null ? "" : item.comment);
        } else {
            holder.manualSortView.setVisibility(View.GONE);
        }

        // Start a drag whenever the handle view it touched
        holder.imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press starts the drag and consumes the event; later move and up
                // events return false.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    listener.onStartDrag(holder);
                    return true;
                }
                return false;
            }
        });

        // Handle clicks on the overflow menu
        final long itemId = item.id;
        // The id and name are copied into finals at bind time, so the menu callbacks act on the
        // record this row showed when it was bound.
        final String title = item.name;
        // Rows whose id is 0 get no overflow menu; onItemMove also treats such a row at position 0
        // as a fixed head that is never swapped.
        if(item.id == 0) {
            holder.menuIconView.setVisibility(View.GONE);
        } else {
            holder.menuIconView.setVisibility(View.VISIBLE);
            holder.menuIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    catalog.getMainActivity().hapticFeedback(view);
                    PopupMenu popup = new PopupMenu(catalog.getContext(), holder.menuIconView);
                    // Outside the recycle bin the fragment adds its own entries first, followed by
                    // add-sub-item and move-to-folder.
                    if(!catalog.controller.isShowRecycleBin()) {
                        catalog.prepareMenu(popup.getMenu());
                        popup.getMenu().add(0, R.id.popup_add_subitem, 0, catalog.getString(R.string.popup_add_subitem));
                        popup.getMenu().add(0, R.id.popup_move_to_folder, 0, catalog.getString(R.string.popup_move_to_folder));
                    }
                    // Moving to the parent is offered only below the top level.
                    if(catalog.controller.folderStack.size() > 1) {
                        popup.getMenu().add(0, R.id.popup_move_up, 0, catalog.getString(R.string.popup_move_up));
                    }
                    popup.getMenu().add(0, R.id.popup_show_usage, 0, catalog.getString(R.string.popup_show_usage));
                    popup.getMenu().add(0, R.id.popup_edit, 0, catalog.getString(R.string.popup_edit));
                    // Copy is offered only outside the recycle bin, and deep copy is added only
                    // for folder rows.
                    if (!catalog.controller.isShowRecycleBin()) {
                        popup.getMenu().add(0, R.id.popup_copy, 0, catalog.getString(R.string.popup_copy));
                        if (holder.isFolder) {
                            popup.getMenu().add(0, R.id.popup_deep_copy, 0, catalog.getString(R.string.popup_deep_copy));
                        }
                    }
                    // The same menu id is labelled restore inside the recycle bin and delete
                    // outside it; either way the click goes to catalog.onSelect.
                    popup.getMenu().add(0, R.id.popup_delete, 0, catalog.controller.isShowRecycleBin() ? catalog.getString(R.string.popup_restore) : catalog.getString(R.string.popup_delete));
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            catalog.getMainActivity().hapticFeedback(menuItem.getActionView());
                            if(menuItem.getItemId() == R.id.popup_copy) {
                                catalog.openRecord(itemId);
                                return true;
                            }
                            if(menuItem.getItemId() == R.id.popup_show_usage) {
                                // Looks up usages by putting the row's label into the currency
                                // field of a new MoneyRecord and passing it to SearchFragment.
                                MoneyRecord record = new MoneyRecord();
                                record.currency = holder.label;
                                catalog.getMainActivity().replaceFragmentWithListener(SearchFragment.class, true, record);
                                return true;
                            }
                            if(menuItem.getItemId() == R.id.popup_deep_copy) {
                                catalog.confirmDeepCopy(itemId);
                                return true;
                            }
                            if(menuItem.getItemId() == R.id.popup_move_up) {
                                catalog.moveToParent(itemId);
                                return true;
                            }
                            if(menuItem.getItemId() == R.id.popup_edit) {
                                catalog.openRecordInPlace(itemId, holder.itemView);
                                return true;
                            }
                            if(menuItem.getItemId() == R.id.popup_add_subitem) {
                                catalog.openRecordById(itemId);
                                return true;
                            }
                            if(menuItem.getItemId() == R.id.popup_move_to_folder) {
                                catalog.chooseParent(itemId);
                                return true;
                            }
                            if(menuItem.getItemId() == R.id.popup_delete) {
                                catalog.onSelect(itemId);
                                return true;
                            }
                            // Ids not handled above, such as those added by prepareMenu, go to the
                            // fragment with the record's id and name; its return value tells the
                            // popup whether the click was consumed.
                            return catalog.onCustomAction(menuItem.getItemId(), itemId, title);
                        }
                    });

                    popup.show();
                }
            });
        }
    }

    /**
     * Called for each step of a drag and returns true in every case, so the drag continues. Moving
     * onto position 0 when the row there has id 0 only records fromPosition and leaves the list
     * unchanged.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if(toPosition == 0 && getItem(0).id == 0) {
            dragStartPosition = fromPosition;
            return true;
        }

        // Rank handling runs only when preference I39 is on (default true); each branch below also
        // needs I13, which defaults to true here.
        if(PinLockActivity.getDefaultPrefs().getBoolean("I39", true)) {
            // Update comment ranking
            String fromComment = items.get(fromPosition).comment;
            String toComment = items.get(toPosition).comment;
            boolean enableAutoRanking = PinLockActivity.getDefaultPrefs().getBoolean("I13", true);
            // When neither row has a rank, every unranked record gets one. A numeric comment
            // resets the counter to its value, and each empty comment takes the next number and is
            // saved. For comments "", "", "5", "" this writes 1, 2, leaves 5, then writes 6; a
            // non-numeric comment is skipped without changing the counter.
            if(enableAutoRanking && (fromComment == null || "".equals(fromComment)) && (toComment == null || "".equals(toComment))) {
                int count = 0;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).comment != null && !"".equals(items.get(i).comment)) {
                        try {
                            count = Integer.valueOf(items.get(i).comment);
                        } catch (Exception e) {

                        }
                    } else {
                        String ordering = String.valueOf(++count);
                        updateItemCode(items.get(i).id, ordering);
                        items.get(i).comment = ordering;
                        // Visible rows get the new text directly, because only the move itself is
                        // notified to the adapter.
                        ItemViewHolder holder = (ItemViewHolder) catalog.controller.recyclerView.findViewHolderForAdapterPosition(i);
                        if (holder != null && holder.manualSortView != null) {
                            holder.manualSortView.setText(ordering);
                        }
                    }
                }
                // Read again so that the checks below see the ranks just assigned.
                fromComment = items.get(fromPosition).comment;
                toComment = items.get(toPosition).comment;
            }
            // An unranked dragged row over a ranked target takes a rank next to the target's: one
            // more when moving to a lower index, one less when moving to a higher one. A target
            // rank of "4" with a move from 3 to 2 gives "5".
            if (enableAutoRanking && (fromComment == null || "".equals(fromComment)) && toComment != null && !"".equals(toComment)) {
                // Auto-adjusting sequential ordering behaviour.
                try {
                    Integer fromComp = Integer.valueOf(toComment);
                    fromComment = String.valueOf(fromPosition > toPosition ? ++fromComp : --fromComp);
                } catch (Exception e) {

                }
            }
            // The mirror case is a ranked dragged row over an unranked target. With a dragged rank
            // of "3", a move from 1 to 2 gives the target "4".
            if (enableAutoRanking && (toComment == null || "".equals(toComment)) && fromComment != null && !"".equals(fromComment)) {
                // Auto-adjusting sequential ordering behaviour.
                try {
                    Integer toComp = Integer.valueOf(fromComment);
                    toComment = String.valueOf(fromPosition > toPosition ? --toComp : ++toComp);
                } catch (Exception e) {

                }
            }

            // With both ranks known, they trade places: the record at toPosition takes fromComment
            // and the dragged one takes toComment. After the swap below, the numbers stay with
            // their positions, so ranks 3 and 4 still read 3, 4 from top to bottom.
            if (fromComment != null && !"".equals(fromComment) && toComment != null && !"".equals(toComment)) {
                updateItemCode(items.get(toPosition).id, fromComment);
                updateItemCode(items.get(fromPosition).id, toComment);
                items.get(fromPosition).comment = toComment;
                items.get(toPosition).comment = fromComment;
                ItemViewHolder holder = (ItemViewHolder) catalog.controller.recyclerView.findViewHolderForAdapterPosition(toPosition);
                if(holder != null && holder.manualSortView != null) {
                    holder.manualSortView.setText(fromComment);
                }
                ItemViewHolder holder2 = (ItemViewHolder) catalog.controller.recyclerView.findViewHolderForAdapterPosition(fromPosition);
                if(holder2 != null && holder2.manualSortView != null) {
                    holder2.manualSortView.setText(toComment);
                }
            }
        }

        // The in-memory swap and move notification happen on every call that passes the head
        // check, even with ranking off.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        dragStartPosition = toPosition;
        return true;
    }

    /**
     * Performs the persisted move for a drop and always reports it as accepted.
     */
    @Override
    public boolean canDrop(int fromPosition, int toPosition) {
        reorderItems(fromPosition, toPosition);
        return true;
    }

    /**
     * Removes the row from the list and the view only; nothing here touches the database.
     */
    @Override
    public void onItemDismiss(int position) {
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
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * Indexes items directly, so an out-of-range position throws IndexOutOfBoundsException.
     */
    public RecordInfo getItem(int position) {
        return items.get(position);
    }
}
