/*
 * Shows a list of ListEntry rows in a RecyclerView. For each row it binds the title, subtitle,
 * icon and warning state, and wires up the drag handle and the popup menu. The list is the
 * caller's ArrayList, held by reference. The owner refills it and then notifies, while drag moves
 * and dismissals change the same list in place. Row actions are not carried out here: each popup
 * choice goes to the RecordListFragment with the row's id, and a touch on the icon hands the
 * holder to the DragStartListener.
 */
package com.beldetec.money.roster;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.beldetec.money.R;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchAdapter;
import com.beldetec.money.widget.recycler.fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class RosterAdapter extends RecyclerView.Adapter
        implements ItemTouchAdapter, FastScrollRecyclerView.SectionTitleProvider {

    /**
     * The constructor assigns the caller's list, so moves and removals made here are visible to
     * the owner, and the owner's refills are visible here once it notifies.
     */
    private final ArrayList<ListEntry> items;
    private final DragStartListener dragStartListener;
    private final RecordListFragment fragment;

    public RosterAdapter(ArrayList<ListEntry> list, DragStartListener startDragListener, RecordListFragment fragment) {
        dragStartListener = startDragListener;
        this.fragment = fragment;
        items = list;
    }

    public RosterViewHolder createItemView(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.roster_list_item, parent, false);
        return new RosterViewHolder(itemView, fragment);
    }

    /**
     * Holders are recycled, so both warning visibility and menu visibility are set on every
     * branch; otherwise a reused holder would keep the state of an earlier row.
     */
    public void bindItem(final RosterViewHolder holder, int position) {
        ListEntry item = getItem(position);
        holder.titleText.setText(item.title);
        holder.detailsText.setText(item.subtitle);
        // sortOrder is used here as a drawable resource id, not as an ordering key.
        holder.icon.setImageResource(item.sortOrder);
        // Kept on the holder so that RosterViewHolder's click handlers can act on the record this
        // row now shows.
        holder.itemId = item.id;

        if(item.enabled) {
            holder.warningIcon.setVisibility(View.GONE);
        } else {
            holder.warningIcon.setVisibility(View.VISIBLE);
        }

        // Touching the icon starts dragging the row
        holder.icon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN starts the drag and consumes the event; every other action
                // returns false and gets normal handling.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragStartListener.onStartDrag(holder);
                    return true;
                }
                return false;
            }
        });

        // Copied into final locals so the listeners below keep this row's values from bind time,
        // rather than reading holder.itemId, which changes when the holder is rebound.
        final long itemId = item.id;
        final String title = item.title;

        // A row with id 0 gets no popup menu; the menu icon is hidden rather than left active.
        if(item.id == 0) {
            holder.menuIcon.setVisibility(View.GONE);
        } else {

            holder.menuIcon.setVisibility(View.VISIBLE);

            holder.menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.getMainActivity().hapticFeedback(view);

                    // The menu is rebuilt on each tap, so its labels follow the recycle-bin state
                    // at the moment of the tap, not at bind time.
                    PopupMenu menuButtons = new PopupMenu(fragment.getContext(), holder.menuIcon);

                    menuButtons.getMenu().add(Menu.NONE, R.id.popup_edit, Menu.NONE, fragment.getString(R.string.popup_edit));
                    menuButtons.getMenu().add(Menu.NONE, R.id.popup_copy, Menu.NONE, fragment.getString(R.string.popup_copy));

                    // In the recycle bin the delete entry keeps the same item id but shows the
                    // restore label; both labels go to selectItem below.
                    if (fragment.adapter.isRecycleBinShown()) {
                        menuButtons.getMenu().add(Menu.NONE, R.id.popup_delete, Menu.NONE, fragment.getString(R.string.popup_restore));
                    } else {
                        menuButtons.getMenu().add(Menu.NONE, R.id.popup_delete, Menu.NONE, fragment.getString(R.string.popup_delete));
                    }

                    // Lets the concrete fragment add its own entries; any id not matched below
                    // falls through to onCustomAction.
                    fragment.onCreateMenuExtras(menuButtons.getMenu());

                    menuButtons.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            fragment.getMainActivity().hapticFeedback(menuItem.getActionView());

                            if (menuItem.getItemId() == R.id.popup_copy) {
                                fragment.openRecordCopy(itemId);
                                return true;
                            }

                            if (menuItem.getItemId() == R.id.popup_edit) {
                                fragment.openRecord(itemId);
                                return true;
                            }

                            if (menuItem.getItemId() == R.id.popup_delete) {
                                fragment.selectItem(itemId);
                                return true;
                            }

                            // Handles the fragment's extra entries; the boolean tells PopupMenu
                            // whether the click was handled.
                            return fragment.onCustomAction(menuItem.getItemId(), itemId, title);
                        }
                    });

                    menuButtons.show();
                }
            });
        }
    }

    @Override
    public boolean canDrop(int from, int to) {
        return false;
    }

    public ListEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The shared list is changed before notifying, so any rebind caused by the notification
        // reads the new order.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removed from the shared list first, so getItemCount already matches when RecyclerView
        // reacts to the removal.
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
        // The cast holds because onCreateViewHolder only ever produces RosterViewHolder instances.
        bindItem((RosterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public String getSectionTitle(int position) {
        // The fast-scroll bubble shows the full title of the row at the scroll position.
        ListEntry entry = getItem(position);
        return entry.title;
    }
}
