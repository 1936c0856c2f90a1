/*
 * Loads one table's records into the roster list and keeps the list, its empty-state view and its
 * recycle-bin controls in step with the database. The constructor sets up a vertical RecyclerView
 * with a RosterAdapter over the shared entries list and attaches drag support. reload clears and
 * refills entries from a query the fragment builds, picking recycle-bin rows or ordinary rows by
 * the recycleBinShown flag. toggleActive flips C24, the same column reload filters on, so a record
 * moves between the two views. toggleRecycleBin only flips the flag, so a reload is needed before
 * the list changes.
 */
package com.beldetec.money.roster;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.Countable;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.catalog.account.AccountGroup;
import com.beldetec.money.category.CategoryIcon;
import com.beldetec.money.migration.RecycleBinCleaner;
import com.beldetec.money.roster.lookup.DateLookup;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.util.ArrayList;

public class RosterListManager {

    private final RecordListFragment fragment;
    /**
     * Given to the adapter by reference and refilled in place by reload; replacing it with a new
     * list would leave the adapter showing the old one.
     */
    private final ArrayList<ListEntry> entries = new ArrayList<>();
    private final RecyclerView recyclerView;
    private final RosterAdapter adapter;
    private final String tableName;

    private boolean recycleBinShown = false;

    public RosterListManager(RecordListFragment fragment, String tableName, View rootView) {
        this.fragment = fragment;
        this.tableName = tableName;

        recyclerView = (RecyclerView) rootView.findViewById(R.id.item_list);

        SharedPreferences prefs = BaseActivity.getDefaultPrefs();
        LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The scroll bar is kept only when preference B48 is true; a missing key counts as false.
        if(!prefs.getBoolean("B48", false)){
            fragment.hideScrollBar(recyclerView);
        }

        // The fragment serves both as the drag-start listener and as the handler of row actions.
        adapter = new RosterAdapter(entries, fragment, fragment);
        recyclerView.setAdapter(adapter);

        ItemTouchCallback itemTouchCallback = new ItemTouchCallback(adapter, true);
        fragment.touchHelper = new ItemTouchHelper(itemTouchCallback);
        fragment.touchHelper.attachToRecyclerView(recyclerView);
    }

    public void reload() {
        // Cleared first so repeated reloads never duplicate rows; the adapter sees the new
        // contents only after refreshAdapter notifies it.
        entries.clear();
        String childConditions;

        // A NULL C24 fails a != comparison in SQL, so the normal view lists NULL explicitly;
        // without that, rows never flagged would appear in neither view.
        if(recycleBinShown) {
            childConditions = " x.C24 == '1' ";
        } else {
            childConditions = " (x.C24 != '1' OR x.C24 IS NULL) ";
        }

        // The conditions refer to alias x, so the fragment's query must alias the table as x.
        String baseQuery = fragment.buildQuery(childConditions, "x.C8");

        Cursor tableData = HandyApplication.getDatabase().getReadableDatabase().rawQuery(baseQuery, new String[0]);

        try {
            if (tableData != null && tableData.getCount() > 0) {
                while (tableData.moveToNext()) {
                    int isActive = tableData.getInt(tableData.getColumnIndex("C24"));
                    Countable customCountable = null;
                    long id = tableData.getLong(tableData.getColumnIndex("id"));
                    String title = tableData.getString(tableData.getColumnIndex("C8"));
                    String subtitle;
                    // Default icon resource from the fragment; replaced below when a stored icon
                    // key applies.
                    int sortOrder = fragment.getIdColumn(tableData);

                    // A stored icon key overrides the default icon of the row
                    if (tableData.getColumnIndex("L43") > -1) {
                        // Reached only when the query returns an L43 column, since getColumnIndex
                        // gives -1 otherwise.
                        String customImage = tableData.getString(tableData.getColumnIndex("L43"));

                        // Null, empty and AccountKind keys keep the default icon; otherwise the
                        // table name picks the lookup: AccountGroup for T2, CategoryIcon for T6,
                        // DateLookup for T26.
                        if (customImage != null && !"".equals(customImage)
                                && !CategoryIcon.AccountKind.getKey().equals(customImage)) {

                            if ("T2".equals(tableName)) {
                                customCountable = AccountGroup.find(customImage);
                            } else if ("T6".equals(tableName)) {
                                customCountable = CategoryIcon.find(customImage);
                            } else if ("T26".equals(tableName)) {
                                customCountable = DateLookup.find(customImage);
                            }

                            // The lookup's count becomes the icon only when the found entry is
                            // enabled; a disabled entry leaves the default icon in place.
                            if(customCountable.isEnabled()) {
                                sortOrder = customCountable.getCount();
                            }
                        }
                    }

                    // Title decoration and subtitle are both derived from the current cursor row,
                    // so they must be read before moveToNext advances it.
                    title = fragment.decorateTitle(title, tableData);
                    // checked mirrors C24 being 1, so every row in the recycle-bin view is
                    // checked; toggleActive reads this to choose the value to write.
                    boolean checked = isActive == 1;
                    // When this is false, the adapter shows the warning icon on the row.
                    boolean enabled = fragment.shouldShowRow(tableData);

                    subtitle = fragment.getItemText(fragment.getMainActivity(), tableData);
                    entries.add(new ListEntry(id, sortOrder, title, checked, enabled, subtitle));
                }
            }
        } finally {
            // The cursor is closed in finally even if a fragment callback throws partway through
            // the loop.
            if (tableData != null) {
                tableData.close();
            }
        }

        // Child 1 of the switcher is shown when there are no entries, and child 0 otherwise.
        // Checking the displayed child first stops repeated reloads from stepping past the
        // intended child.
        if(entries.size() == 0) {
            ViewSwitcher switcher = (ViewSwitcher) fragment.getView().findViewById(R.id.switcher);

            if(switcher.getDisplayedChild() == 0) {
                switcher.showNext();
            }
        } else {
            ViewSwitcher switcher = (ViewSwitcher) fragment.getView().findViewById(R.id.switcher);

            if(switcher.getDisplayedChild() == 1) {
                switcher.showPrevious();
            }
        }

        final Button cleanButton = (Button) fragment.getView().findViewById(R.id.clean_recycle_bin);
        TextView recycleBinTxt = (TextView) fragment.getView().findViewById(R.id.recycle_bin_txt);
        // The clean button has a listener only while the bin is shown and is cleared otherwise, so
        // the hidden button keeps no handler.
        if(recycleBinShown) {
            recycleBinTxt.setVisibility(View.VISIBLE);
            cleanButton.setVisibility(View.VISIBLE);

            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.getMainActivity().hapticFeedback(view);
                    RecycleBinCleaner.runCleanup(fragment.getTableName(), fragment.getMainActivity());
                    fragment.refreshList(null, false);
                }
            });
        } else {
            recycleBinTxt.setVisibility(View.GONE);
            cleanButton.setVisibility(View.GONE);
            cleanButton.setOnClickListener(null);
        }
    }

    /**
     * Reads the row's current checked state from the loaded entries; an id not in the list leaves
     * active false, so 1 is written.
     */
    public void toggleActive(long recordId) {
        boolean active = false;

        for(ListEntry entry : entries) {
            if(recordId == entry.id) {
                active = entry.checked;
                break;
            }
        }

        // C25 receives the change time in epoch milliseconds.
        long now = System.currentTimeMillis();
        SQLiteDatabase dbHelper = HandyApplication.getDatabase().getWritableDatabase();

        // The single update runs in a transaction; setTransactionSuccessful before endTransaction
        // is what commits it.
        dbHelper.beginTransaction();

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE " + tableName + " SET ");
        sql.append("C24 =?,C25 =? WHERE id = ? ");

        SQLiteStatement updateStatement = dbHelper.compileStatement(sql.toString());

        // Writes the inverse: a checked row (C24 = 1) gets 0 and leaves the recycle-bin view, and
        // an unchecked row gets 1 and moves into it.
        updateStatement.bindLong(1, active ? 0 : 1);
        updateStatement.bindLong(2, now);
        updateStatement.bindLong(3, recordId);
        updateStatement.execute();

        dbHelper.setTransactionSuccessful();
        dbHelper.endTransaction();

        // Entries are refilled before notifying, so notifyDataSetChanged binds the new rows.
        reload();
        refreshAdapter(true);
    }

    public void openItem(View view, RosterViewHolder viewHolder) {
        // Ids of 0 or below, such as the id-0 row the adapter shows without a menu, are not
        // opened.
        if(viewHolder.itemId > 0) {
            fragment.openRecord(viewHolder.itemId);
        }
    }

    public void refreshAdapter(boolean reload) {
        // The adapter is notified only while the fragment reports itself ready.
        if(fragment != null && fragment.isFragmentReady()) {
            adapter.notifyDataSetChanged();
        }
    }

    public void toggleRecycleBin() {
        // Flips the flag only; the caller must reload before the list and the bin controls follow
        // it.
        recycleBinShown = !recycleBinShown;
    }

    public void showItemMenu(View view, RosterViewHolder viewHolder) {
        // Reports the touch to the fragment and then opens the record; unlike openItem, it does
        // not check the id.
        fragment.onViewTouched(view);
        fragment.openRecord(viewHolder.itemId);
    }

    public boolean isRecycleBinShown() {
        return recycleBinShown;
    }
}
