/*
 * Builds and drives the saved-report list inside CustomReportsDialog. It sets up a vertical
 * RecyclerView with the adapter and an ItemTouchHelper, loads T31 rows into a list the adapter
 * shares, and supports pull-to-refresh. reloadItems only refills the list, so notifyAdapter must
 * follow it. Loading also flips the dialog's ViewSwitcher depending on whether any rows were
 * found, which needs dialog.rootView set before the controller is built.
 */
package com.beldetec.money.report;

import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ViewSwitcher;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.util.ArrayList;

public class CustomReportsController implements DragStartListener {

    public final ItemTouchHelper itemTouchHelper;
    private final ArrayList<CustomReportItem> items = new ArrayList<>();

    private final CustomReportAdapter adapter;
    private final CustomReportsDialog dialog;
    /**
     * Report kind key taken from the dialog arguments; only rows whose L9 equals it are listed.
     */
    private final String ownerId;

    public CustomReportsController(final View rootView,
                                   final MainActivity activity,
                                   final CustomReportsDialog dialog,
                                   final String ownerId) {
        this.dialog = dialog;
        this.ownerId = ownerId;

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.item_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CustomReportAdapter(items, activity);
        recyclerView.setAdapter(adapter);

        final ItemTouchCallback callback = new ItemTouchCallback(adapter, true, true);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The first load runs inside the constructor, so dialog.rootView must already point to the
        // inflated layout or the switcher lookup fails.
        reloadItems();
        notifyAdapter();

        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setColorSchemeResources(AppUtils.getThemeAttrResourceId(activity, R.attr.handyImageTintColor),
                AppUtils.getAccentColorResId(activity), android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadItems();
                notifyAdapter();
                // The reload is synchronous, so the refresh indicator is stopped right after the
                // list is refilled.
                swipeLayout.setRefreshing(false);
            }
        });

    }

    public void reloadItems() {
        items.clear();
        // Keeps rows whose L27 is '1' and whose L9 matches ownerId; the query's orderBy argument
        // sorts them by C8.
        final String selection = "L27 == '1'" +
                " AND L9 == '" + ownerId + "' ";
        final Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query("T31", null, selection, null, null, null, "C8");
        if (cursor != null) {
            try {
                // Columns are looked up by name, so id, C8 and L23 must all exist in T31 for the
                // reads to succeed.
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        final long id = cursor.getLong(cursor.getColumnIndex("id"));
                        final String name = cursor.getString(cursor.getColumnIndex("C8"));
                        final String comment = cursor.getString(cursor.getColumnIndex("L23"));
                        items.add(new CustomReportItem(id, name, comment));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Child 0 shows while rows exist, and child 1 when none were found. Each branch switches
        // only if the other child is showing, so repeated reloads with the same result never
        // toggle the view.
        if (items.size() == 0) {
            final ViewSwitcher switcher = (ViewSwitcher) dialog.rootView.findViewById(R.id.switcher);
            if (switcher.getDisplayedChild() == 0) {
                switcher.showNext();
            }
        } else {
            final ViewSwitcher switcher = (ViewSwitcher) dialog.rootView.findViewById(R.id.switcher);
            if (switcher.getDisplayedChild() == 1) {
                switcher.showPrevious();
            }
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    public void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }
}
