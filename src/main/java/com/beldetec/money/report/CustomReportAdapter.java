/*
 * RecyclerView adapter for the saved-report list, backed by a list it shares by reference with its
 * owner, so refills done elsewhere show after a notify. Each row shows a name and comment and has
 * a delete button. That button asks for confirmation, deletes the T31 row inside a transaction,
 * and then removes the item from the list. Drag moves swap list entries in memory only, and swipe
 * dismissal removes an item from the list without touching the database.
 */
package com.beldetec.money.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.recycler.ItemTouchAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class CustomReportAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    private final MainActivity activity;
    private final ArrayList<CustomReportItem> items;

    public CustomReportAdapter(final ArrayList<CustomReportItem> items, final MainActivity activity) {
        this.activity = activity;
        this.items = items;
    }

    public CustomReportItem getItem(int position) {
        return items.get(position);
    }

    public CustomReportViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_report_list_item, parent, false);
        return new CustomReportViewHolder(v);
    }

    /**
     * The click listener captures this item and holder, so delete acts on the item bound at that
     * moment. The row position is read again from the holder when the removal is announced,
     * because it may have shifted since binding.
     */
    public void bindItem(final CustomReportViewHolder holder, int position) {
        final CustomReportItem item = getItem(position);
        holder.nameView.setText(item.name);
        holder.commentView.setText(item.comment);
        holder.reportId = item.id;

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                activity.hapticFeedback(v);
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("  " + activity.getString(R.string.confirm_msg));
                builder.setMessage(activity.getString(R.string.confirm_delete_msg));
                // Not cancelable, so only Yes or No closes the confirmation.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                                db.beginTransaction();
                                try {
                                    // setTransactionSuccessful follows the delete, so if the
                                    // statement fails, endTransaction in finally rolls back. The
                                    // list and view update only after the statement has run.
                                    db.execSQL("DELETE FROM T31 WHERE id = '" + item.id + "' ");
                                    db.setTransactionSuccessful();
                                    items.remove(item);
                                    notifyItemRemoved(holder.getAdapterPosition());
                                    activity.refreshNavHeader();
                                } catch (Exception e) {
                                    // The error is shown to the user and then rethrown unchecked;
                                    // finally still ends the transaction.
                                    activity.showError("ERROR: " + e.getMessage());
                                    throw new RuntimeException(e);
                                } finally {
                                    db.endTransaction();
                                }
                            }
                        });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });
    }

    @Override
    public boolean canDrop(final int fromPosition, final int toPosition) {
        return false;
    }

    @Override
    public boolean onItemMove(final int fromPosition, final int toPosition) {
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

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
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((CustomReportViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return onCreateItemView(parent, viewType);
    }
}
