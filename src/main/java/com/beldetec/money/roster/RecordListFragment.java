/*
 * Abstract base for list screens over one database table. A subclass sets the table name and calls
 * setupList with its form class, which builds a RosterListManager adapter and wires
 * pull-to-refresh. The options menu refreshes the list, adds a record or toggles the recycle bin.
 * Adding, opening and copying all navigate to the form fragment with a MoneyRecord. The list
 * reloads on resume and when the fragment is shown again, and overridable hooks let subclasses
 * shape the rows and the query.
 */
package com.beldetec.money.roster;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.recycler.DragStartListener;

public abstract class RecordListFragment extends BaseFragment implements DragStartListener {
    public RosterListManager adapter;
    private String tableName;
    public android.support.v7.widget.helper.ItemTouchHelper touchHelper;
    private Class<? extends RecordFormFragment> formFragmentClass;

    public static String getEncodedString() {
        return "ceaa8b1c1ac9691fd959f1a46c1399a3dfc2b78686001f0c410aa1839075f7e6f2be83550a3ed3f946ffc2";
    }

    /**
     * setTableName must run first, because the adapter is constructed with whatever table name is
     * set at this moment.
     */
    private void createAdapter(View v) {
        this.adapter = new RosterListManager(this, this.tableName, v);
    }

    /**
     * The bin is toggled before the full refresh, so the reload shows the other mode.
     */
    protected void reloadAll() {
        this.showTrashConfirm();
        this.adapter.toggleRecycleBin();
        this.refreshList(this.getView(), true);
    }

    public String getTableName() {
        return this.tableName;
    }

    protected boolean supportsTrash() {
        return true;
    }

    protected int getMenuResId() {
        // By default supportsTrash is true, which selects roster_list. Overriding it to false
        // selects roster_list_only_trash.
        return this.supportsTrash() ? R.menu.roster_list : R.menu.roster_list_only_trash;
    }

    /**
     * This also stores the form class, and openRecord, openRecordCopy and onAddClicked rely on it,
     * so it must be called before any of them.
     */
    protected View setupList(final View v, Class<? extends RecordFormFragment> formFragmentClass) {
        this.setHasOptionsMenu(true);
        this.formFragmentClass = formFragmentClass;
        this.createAdapter(v);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipe.setColorSchemeResources(AppUtils.getThemeAttrResourceId(this.getActivity(), R.attr.handyImageTintColor), AppUtils.getAccentColorResId(this.getActivity()), android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RecordListFragment.this.refreshList(v, true);
                // The spinner is stopped as soon as refreshList returns.
                swipe.setRefreshing(false);
            }
        });
        return v;
    }

    public String getItemText(Context context, Cursor cursor) {
        return null;
    }

    public String decorateTitle(String itemTitle, Cursor cursor) {
        return itemTitle;
    }

    /**
     * Arguments are spliced in verbatim, and the table is aliased as x. For example, table goods
     * with "1=1" and "title" gives SELECT * FROM goods x WHERE 1=1 ORDER BY title.
     */
    public String buildQuery(String whereString, String orderString) {
        return "SELECT * FROM " + this.getTableName() + " x WHERE " + whereString + " ORDER BY " + orderString;
    }

    @Override
    public void onStartDrag(final RecyclerView.ViewHolder viewHolder) {
        // touchHelper has to be assigned before any drag starts, because it is dereferenced here
        // without a check.
        this.touchHelper.startDrag(viewHolder);
    }

    public void onCreateMenuExtras(Menu menu) {}

    /**
     * When the adapter is first created here it is only reloaded, so fullRefresh has no effect on
     * that first pass.
     */
    public void refreshList(View v, boolean fullRefresh) {
        if (this.adapter == null) {
            this.createAdapter(v);
            this.adapter.reload();
        } else {
            this.adapter.reload();
            this.adapter.refreshAdapter(fullRefresh);
        }
    }

    public boolean onCustomAction(int code, long itemId, String record) {
        return false;
    }

    public boolean shouldShowRow(Cursor cursor) {
        return true;
    }

    public abstract int getIdColumn(Cursor cursor);

    protected void onAddClicked() {
        // Adding is ignored while the recycle bin is shown. The new MoneyRecord carries no id, so
        // the form opens empty.
        if (!this.adapter.isRecycleBinShown()) {
            MoneyRecord bundle = new MoneyRecord();
            this.getMainActivity().replaceFragmentWithListener(this.formFragmentClass, true, bundle);
        }

    }

    public void openRecord(Long id) {
        if (this.formFragmentClass != null) {
            // The retain flag is set before navigating away and cleared again in onResume.
            this.setRetainFlag(true);
            MoneyRecord bundle = new MoneyRecord();
            bundle.id = id;
            this.getMainActivity().replaceFragmentWithListener(this.formFragmentClass, true, bundle);
        }

    }

    public void openRecordCopy(Long id) {
        if (this.formFragmentClass != null) {
            this.setRetainFlag(true);
            MoneyRecord bundle = new MoneyRecord();
            bundle.id = id;
            // The only difference from openRecord is isSynced set to true on the MoneyRecord
            // passed to the form.
            bundle.isSynced = true;
            this.getMainActivity().replaceFragmentWithListener(this.formFragmentClass, true, bundle);
        }

    }

    public void selectItem(Long id) {
        this.adapter.toggleActive(id);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While a promo is active the menu is left untouched and super is not called.
        if (this.getMainActivity().isPromoActive()) {
            return;
        }

        menu.clear();
        inflater.inflate(this.getMenuResId(), menu);
        MenuItem recycleMenu = menu.findItem(R.id.trash);
        if (recycleMenu != null) {
            // This dereferences the adapter, so setupList must have run before the menu is
            // created.
            this.setTrashMenuTitle(recycleMenu, this.adapter.isRecycleBinShown());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hidden, detached or finishing states skip the refresh. Becoming visible again only does
        // a non-full refresh.
        if (!hidden && this.isAdded() && this.getMainActivity() != null && !this.getMainActivity().isFinishingOrDestroyed()) {
            this.refreshList(this.getView(), false);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        this.performHaptic((View) null);
        if (item.getItemId() == R.id.refresh) {
            this.refreshList(this.getView(), true);
            return true;
        } else if (item.getItemId() == R.id.add) {
            this.onAddClicked();
            return true;
        } else if (item.getItemId() == R.id.trash) {
            this.reloadAll();
            // reloadAll has already flipped the bin, so the title is set from the new state.
            this.setTrashMenuTitle(item, this.adapter.isRecycleBinShown());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onResume() {
        super.onResume();
        // This clears the flag set by openRecord or openRecordCopy when the list becomes active
        // again.
        this.setRetainFlag(false);
        if (this.isAdded() && this.getActivity() != null && !this.getMainActivity().isFinishingOrDestroyed() && !this.isHidden()) {
            this.refreshList(this.getView(), false);
        }

    }
}
