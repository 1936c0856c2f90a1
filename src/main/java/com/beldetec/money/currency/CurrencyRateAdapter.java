/*
 * Shows currency rate rows in a RecyclerView and deletes them when the user confirms. It works on
 * the same list object that the list fragment fills, so the fragment's reloads and this adapter's
 * removals and swaps act on one collection. Binding renders each row's HTML rate text with an
 * optional trailing icon. It also wires a delete icon to a confirmation dialog that removes the
 * database row and then the list entry. onItemMove and onItemDismiss change only the in-memory
 * list.
 */
package com.beldetec.money.currency;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.roster.lookup.DateLookup;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.ItemTouchAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implementation of the adapter class for currency rate records
 */
public class CurrencyRateAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    /**
     * This is the same list instance that the owning fragment clears and refills. The constructor
     * stores the reference without copying it, so removals here are also seen by the fragment.
     */
    private final ArrayList<CurrencyRate> items;
    private final CurrencyRateListFragment owner;

    public CurrencyRateAdapter(ArrayList<CurrencyRate> items, CurrencyRateListFragment owner) {
        this.owner = owner;
        this.items = items;
    }

    public CurrencyRate getItem(int position) {
        return items.get(position);
    }

    /**
     * Always builds a RateViewHolder, which lets onBindViewHolder cast the holder without a check.
     */
    public RateViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.currency_rate_list_item, parent, false);
        return new RateViewHolder(itemView, owner);
    }

    public void bindItem(final RateViewHolder holder, int position) {
        final CurrencyRate item = getItem(position);

        // The rate text carries HTML, including any colored arrow the fragment appended, so it
        // goes through AppUtils.fromHtml. A null rate clears the text.
        holder.rateText.setText(item.rate == null ? null : AppUtils.fromHtml(item.rate));
        holder.dateText.setText(item.numeralCode);
        // Kept on the holder so the fragment's onItemClick can read it and open the editor for
        // this record.
        holder.rateId = item.id;

        // An icon is shown only for rows with a positive date. A status of 0 means the lookup
        // found no icon and falls back to the cloud-sync icon. A positive status is used directly
        // as the drawable id.
        if (item.date > 0 && item.status >= 0) {
            // a negative status marks an entry without an icon
            int defaultDateIcon = DateLookup.CLOUD_SYNC.getIconId();
            int dateIcon = item.status > 0 ? item.status : defaultDateIcon;
            Drawable drawable = AppUtils.getTintedDrawable(owner.getMainActivity(), dateIcon);
            holder.rateText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            holder.rateText.setCompoundDrawablePadding(AppUtils.dpToPx(4));
        } else {
            // Cleared explicitly because holders are recycled and may still carry the icon of an
            // earlier row.
            holder.rateText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                owner.onViewTouched(view);
                // The dialog is not cancelable, so it closes only through Yes or No.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(owner.getActivity());
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setTitle("  " + owner.getString(R.string.confirm_msg));
                alertDialog.setMessage(owner.getString(R.string.confirm_delete_msg));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs in a transaction. endTransaction in the finally block
                        // commits only if setTransactionSuccessful was reached and otherwise rolls
                        // back. Any exception is shown to the user and then rethrown as a
                        // RuntimeException.
                        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                        db.beginTransaction();
                        try {
                            db.execSQL("DELETE FROM T5 WHERE id = '" + item.id + "' ");
                            db.setTransactionSuccessful();

                            // Update class list object and update the view
                            items.remove(item);
                            // The entry is removed by identity. The position comes from the holder
                            // at click time rather than the bind-time position, which can be stale
                            // after earlier removals or moves. DashboardFragment.refreshTasks is
                            // then raised so the dashboard reloads.
                            notifyItemRemoved(holder.getAdapterPosition());

                            // refresh the dashboard
                            DashboardFragment.refreshTasks = true;
                        } catch (Exception e) {
                            owner.showError("ERROR: " + e.getMessage());
                            throw new RuntimeException(e);
                        } finally {
                            db.endTransaction();
                        }
                    }
                });
                alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.create().show();
            }
        });
    }
    
    @Override
    public boolean canDrop(int fromPosition, int toPosition) {
        return false;
    }
    
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps only the in-memory order and writes nothing to the database, so loadItems restores
        // date order on the next reload.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }
    
    @Override
    public void onItemDismiss(int position) {
        // Removes the row from the list only; the database row stays and comes back on the next
        // reload.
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
        bindItem((RateViewHolder) holder, position);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

}
