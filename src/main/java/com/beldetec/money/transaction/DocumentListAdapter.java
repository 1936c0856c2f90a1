/*
 * Feeds a RecyclerView from a shared list of Transaction rows and shows each row either as a
 * separator header or as a full item with icons and a popup menu. getItemViewType decides the kind
 * of row, onCreateViewHolder inflates the layout for that kind, and onBindViewHolder casts to the
 * matching holder and binds it. Drag moves and dismissals from the touch helper rewrite the same
 * list in place and notify the view, so the list is shared with whoever passed it in. Menu choices
 * and drag starts are handed back to the host fragment and the drag listener.
 */
package com.beldetec.money.transaction;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.beldetec.money.R;
import com.beldetec.money.category.CategoryIcon;
import com.beldetec.money.roster.lookup.DateLookup;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchAdapter;
import com.beldetec.money.widget.recycler.fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class DocumentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter, FastScrollRecyclerView.SectionedAdapter {

    /**
     * Held by reference, not copied: the caller fills and clears this same list and must notify
     * the adapter afterwards.
     */
    private final ArrayList<Transaction> items;
    private final DragStartListener dragStarter;
    private final TransactionListFragment host;

    public DocumentListAdapter(ArrayList<Transaction> items, DragStartListener dragStarter, TransactionListFragment host) {
        this.dragStarter = dragStarter;
        this.host = host;
        this.items = items;
    }

    /**
     * Binds one data row: text and the main icon first, then the optional icons and the menu,
     * whose visibility depends on the row's values. Listeners are set again on each bind because
     * holders are recycled and would otherwise keep the handlers of the previous row.
     */
    private void bindItem(final ItemViewHolder holder, Transaction pos) {
        holder.title.setText(AppUtils.fromHtml(pos.title));
        holder.details.setText(pos.note);
        holder.icon.setImageResource(pos.categoryId);
        // Copied into final locals so the anonymous listeners below can use the id and title of
        // the row bound now.
        final long itemId = pos.id;
        final String title = pos.title;
        // The holder keeps itemId and draft for the click handlers in ItemViewHolder and the
        // presenter, and the menu reads the draft flag again when it opens.
        holder.itemId = pos.id;
        holder.draft = pos.selected;
        // set drag and drop actions
        holder.icon.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch-down on the icon starts a drag, and returning false leaves the
                // event unconsumed so the view's other touch handling still runs.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragStarter.onStartDrag(holder);
                }
                return false;
            }
        });
        // The category icon shows only for a non-empty code that differs from the default account
        // kind's code. A null code, an empty code and the default code all hide it.
        if ((pos.description != null) && !"".equals(pos.description) && !CategoryIcon.AccountKind.getDefaultCode().equals(pos.description)) {
            holder.categoryIcon.setVisibility(View.VISIBLE);
            holder.categoryIcon.setImageResource(CategoryIcon.fromCode(pos.description).getIconRes());
        } else {
            holder.categoryIcon.setVisibility(View.GONE);
        }
        // status doubles as an icon resource. A positive value is drawn directly, zero falls back
        // to the cloud-sync icon, and a negative status or a date of 0 or less hides the icon; for
        // example, status -1 with a positive date hides it.
        if (pos.date > 0 && pos.status >= 0) {
            holder.deviceIcon.setVisibility(View.VISIBLE);
            if (pos.status > 0) {
                holder.deviceIcon.setImageResource(pos.status);
            } else {
                // default is cloud sync enabled
                holder.deviceIcon.setImageResource(DateLookup.CLOUD_SYNC.getIconRes());
            }
        } else {
            holder.deviceIcon.setVisibility(View.GONE);
        }
        // Rows with id 0 get no menu, so a long click on them goes to the presenter instead of
        // opening a menu.
        if (pos.id == 0) {
            holder.menuIcon.setVisibility(View.GONE);
        } else {
            holder.menuIcon.setVisibility(View.VISIBLE);
            // add action on menu icon
            holder.menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // vibrate
                    host.getMainActivity().hapticFeedback(v);

                    PopupMenu popup = new PopupMenu(host.getContext(), holder.menuIcon);
                    // In the recycle bin the host's own entries, copy and save are left out, and
                    // the last entry reads restore instead of delete. Save appears only for
                    // non-draft rows outside the bin, and the draft entry only for drafts.
                    if (!host.listHelper.isInRecycleBin()) {
                        host.prepareMenu(popup.getMenu());
                    }
                    popup.getMenu().add(0, R.id.popup_edit, 0, host.getString(R.string.popup_edit));
                    if (!host.listHelper.isInRecycleBin()) {
                        popup.getMenu().add(0, R.id.popup_copy, 0, host.getString(R.string.popup_copy));
                        if (!holder.draft) {
                            popup.getMenu().add(0, R.id.popup_save, 0, host.getString(R.string.popup_save));
                        }
                    }
                    if (holder.draft) {
                        popup.getMenu().add(0, R.id.popup_draft, 0, host.getString(R.string.popup_draft));
                    }
                    popup.getMenu().add(0, R.id.popup_delete, 0, host.listHelper.isInRecycleBin() ? host.getString(R.string.popup_restore) : host.getString(R.string.popup_delete));
                    popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            host.getMainActivity().hapticFeedback(item.getActionView());
                            // The fixed ids are handled here with the row id captured at bind
                            // time; any other id, such as one added by prepareMenu, goes to
                            // handleAction together with the row title.
                            if (item.getItemId() == R.id.popup_copy) {
                                host.openListWithFlag(itemId);
                                return true;
                            } else if (item.getItemId() == R.id.popup_edit) {
                                host.showListFiltered(itemId);
                                return true;
                            }
                            if (item.getItemId() == R.id.popup_save) {
                                host.deleteEntry(itemId);
                                return true;
                            }
                            if (item.getItemId() == R.id.popup_draft) {
                                host.editEntry(itemId);
                                return true;
                            }
                            if (item.getItemId() == R.id.popup_delete) {
                                host.selectEntry(itemId);
                                return true;
                            }
                            return host.handleAction(item.getItemId(), itemId, title);
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    private void bindSeparator(final SeparatorViewHolder holder, Transaction pos) {
        holder.title.setText(pos.title);
    }

    /**
     * Label for the fast-scroll bubble at the given position, taken from that row's searchText.
     */
    @Override
    public String getSectionName(int arg0) {
        return getItem(arg0).searchText;
    }

    @SuppressWarnings("static-method")
    @Override
    public boolean canDrop(int dropPos, int startPos) {
        return false;
    }

    public Transaction getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean onItemMove(int from, int to) {
        // Swaps the two positions in the shared list and tells the view about the move.
        Collections.swap(items, from, to);
        notifyItemMoved(from, to);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the row from the shared list, which shifts every later position down by one.
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressWarnings("static-method")
    @Override
    public int getItemViewType(int dx) {
        Transaction item = getItem(dx);
        // check for separator (view type 1); data items are view type 0
        if ((item.categoryId != 0) || (item.note != null)) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        super.onAttachedToRecyclerView(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewer, int position) {
        // The cast below relies on getItemViewType giving the same kind that onCreateViewHolder
        // used for this holder; a mismatch would throw ClassCastException.
        Transaction pos = getItem(position);
        if (getItemViewType(position) == 1) {
            bindSeparator((SeparatorViewHolder) viewer, pos);
        } else {
            bindItem((ItemViewHolder) viewer, pos);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int type) {
        // type is the value from getItemViewType: 1 inflates the separator layout and anything
        // else the item layout. Both holders receive the host fragment.
        if (type == 1) {
            // separator view holder
            View view = LayoutInflater.from(group.getContext()).inflate(R.layout.document_list_separator, group, false);
            return new SeparatorViewHolder(view, host);
        }
        // default item view holder
        View view = LayoutInflater.from(group.getContext()).inflate(R.layout.document_list_item, group, false);
        return new ItemViewHolder(view, host);
    }
}
