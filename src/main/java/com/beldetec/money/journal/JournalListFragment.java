/*
 * Abstract base for journal list screens. setupViews reads the day-offset and date-format
 * preferences, then creates a DocumentListPresenter over the view. Reloads go through refreshList:
 * the presenter loads items, refreshes its adapter and may scroll to the end. Subclasses supply
 * the query, each row's title, subtitle and icon, the add action and the filter dialog. Opening an
 * editor maps a table code to a fragment class after raising the retain flag, and onResume lowers
 * that flag and refreshes. The options menu flips shared preferences for day statistics, balances
 * and sort order, then reloads.
 */
package com.beldetec.money.journal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.R;
import com.beldetec.money.TransactionReportFragment;
import com.beldetec.money.catalog.sms.PushParsingDialog;
import com.beldetec.money.catalog.sms.SmsParsingDialog;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.recycler.DragStartListener;

import java.text.SimpleDateFormat;

public abstract class JournalListFragment extends TransactionReportFragment implements DragStartListener {
    /**
     * Created in setupViews through initPresenter. refreshList, reload, onResume,
     * onCreateOptionsMenu and onEntitySelected all dereference it, so setupViews must run before
     * any of them.
     */
    public DocumentListPresenter presenter;
    /**
     * Number of days back from now at which the list starts; zero or less means the start of the
     * current month. setupViews reads it from preference S56 and caps it at 3660.
     */
    private int dayOffset = 0;

    /**
     * onStartDrag passes drag requests to this helper, so it must be set before a row can be
     * dragged.
     */
    public android.support.v7.widget.helper.ItemTouchHelper swipeHelper;

    private void showReloadDialog() {
        SmsParsingDialog.newInstance().show(getMainActivity().getSupportFragmentManager(), SmsParsingDialog.class.getName());
    }

    private void showPushReloadDialog() {
        PushParsingDialog.newInstance().show(getMainActivity().getSupportFragmentManager(), PushParsingDialog.class.getName());
    }

    private void initPresenter(View view) {
        presenter = new DocumentListPresenter(this, view);
    }

    /**
     * Example: a dayOffset of 7 returns the start of the day seven days before now. A dayOffset of
     * 0, or a negative value read from S56, falls through to the start of the current month.
     */
    protected long getStartDate() {
        if (dayOffset > 0) {
            return AppUtils.startOfDay(AppUtils.addDays(System.currentTimeMillis(), -dayOffset));
        }
        return AppUtils.startOfMonth(System.currentTimeMillis());
    }

    /**
     * The bound is computed from the current time on each call, so it moves forward while the
     * screen stays open.
     */
    protected long getEndDate() {
        return AppUtils.endOfTomorrow(System.currentTimeMillis());
    }

    /**
     * showTrashConfirm runs before the recycle bin is toggled, and the list is reloaded last so it
     * reflects the new bin state.
     */
    public void reload() {
        showTrashConfirm();
        presenter.toggleRecycleBin();
        refreshList(false, true);
    }

    /**
     * Hooks that each subclass supplies: the add action and its own filter dialog.
     */
    protected abstract void onAddRequested();

    protected abstract void showFilterDialog();

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        swipeHelper.startDrag(viewHolder);
    }

    public abstract String buildQuery(String whereClause);

    /**
     * Does nothing by default; subclasses may add their own entries to a row's menu.
     */
    public void addExtraMenu(Menu menu, String tag) {}

    /**
     * Returns false, so the caller treats the action as unhandled unless a subclass overrides
     * this.
     */
    public boolean onExtraAction(int choice, long rowId, String tag, String note) {
        return false;
    }

    /**
     * Rebuilds the arguments from the record. Numeric fields are stored only when above zero, and
     * strings and isHidden only when set; every other key is gone after the clear. A null record
     * leaves the arguments untouched.
     */
    @Override
    public void applyRecord(MoneyRecord mi) {
        if (mi != null) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            } else {
                args.clear();
            }

            // Example: a record with targetId 5 and a null symbol leaves B5 set to 5 and no B7
            // key.
            if (mi.targetId > 0) {
                args.putLong("B5", mi.targetId);
            } else {
                args.remove("B5");
            }
            if (mi.position > 0) {
                args.putLong("B6", mi.position);
            } else {
                args.remove("B6");
            }
            if (mi.isHidden) {
                args.putBoolean("B58", true);
            } else {
                args.remove("B58");
            }
            if (mi.symbol != null) {
                args.putString("B7", mi.symbol);
            } else {
                args.remove("B7");
            }
            if (mi.purseId > 0) {
                args.putLong("B8", mi.purseId);
            } else {
                args.remove("B8");
            }
            if (mi.payee != null) {
                args.putString("B9", mi.payee);
            } else {
                args.remove("B9");
            }
            if (mi.time > 0) {
                args.putLong("B10", mi.time);
            } else {
                args.remove("B10");
            }
            if (mi.type != null) {
                args.putString("B11", mi.type);
            } else {
                args.remove("B11");
            }
            if (mi.version > 0) {
                args.putLong("B12", mi.version);
            } else {
                args.remove("B12");
            }
            if (mi.tag != null) {
                args.putString("B13", mi.tag);
            } else {
                args.remove("B13");
            }
            if (mi.count > 0) {
                args.putLong("B14", mi.count);
            } else {
                args.remove("B14");
            }
            if (mi.uuid != null) {
                args.putString("B15", mi.uuid);
            } else {
                args.remove("B15");
            }

            if (mi.sourceId > 0) {
                args.putLong("B31", mi.sourceId);
            } else {
                args.remove("B31");
            }
            if (mi.note != null) {
                args.putString("B32", mi.note);
            } else {
                args.remove("B32");
            }
            if (mi.accountId > 0) {
                args.putLong("B47", mi.accountId);
            } else {
                args.remove("B47");
            }
            if (mi.categoryName != null) {
                args.putString("B48", mi.categoryName);
            } else {
                args.remove("B48");
            }
            if (args.getBundle("B51") != null) {
                args.remove("B51");
            }
        }
    }

    public void onEntitySelected(Long entityId, String entityTitle) {
        presenter.updateItem(entityId, entityTitle);
    }

    /**
     * Maps the table code to its editor class and opens that editor with a record that carries the
     * id. isSynced is written only when true; otherwise the record keeps its default value.
     */
    public void openDocumentEditor(Long recordId, String tableName, boolean isSynced) {
        Class documentClass = null;
        if ("T14".equals(tableName)) {
            documentClass = TransactionFragment.class;
        } else if ("T18".equals(tableName)) {
            documentClass = TransferFragment.class;
        } else if ("T19".equals(tableName)) {
            documentClass = ExchangeFragment.class;
        } else if ("T9".equals(tableName)) {
            documentClass = DealFragment.class;
        } else if ("T10".equals(tableName)) {
            documentClass = PurchaseFragment.class;
        }

        // The retain flag is raised before leaving the list, and onResume clears it when the list
        // comes back.
        setRetainFlag(true);
        MoneyRecord mi = new MoneyRecord();
        mi.id = recordId;
        if (isSynced) {
            mi.isSynced = true;
        }
        getMainActivity().replaceFragmentWithListener(documentClass, true, mi);
    }

    public void refreshList(boolean scrollToEnd, boolean reload) {
        presenter.loadItems();
        presenter.refreshAdapter(reload);

        // The list counts as near the end when the last visible position falls within the final
        // four items. With 20 items, position 16 exceeds 15 and forces the scroll, while position
        // 15 does not. The cast requires the presenter's RecyclerView to use a
        // LinearLayoutManager.
        if (((LinearLayoutManager) presenter.recyclerView.getLayoutManager()).findLastVisibleItemPosition() > (presenter.adapter.getItemCount() - 5)) {
            scrollToEnd = true;
        }

        if (scrollToEnd) {
            presenter.scrollToEnd();
        }
    }

    /**
     * SETS THE DAY STATISTICS MENU ITEM TITLE
     *
     * @param item          MENU ITEM
     * @param showStatistic TRUE SHOW
     */
    public void setDayStatisticsTitle(MenuItem item, boolean showStatistic) {
        // The title names the action that flips the current state: while statistics are shown, the
        // item offers to hide them.
        if (showStatistic) {
            item.setTitle(getString(R.string.hide_day_statistics));
        } else {
            item.setTitle(getString(R.string.show_day_statistics));
        }
    }

    public void deleteDocument(Long recordId, String tableName) {
        BaseFragment.launchEditor(getMainActivity(), recordId, tableName);
        refreshList(false, true);
    }

    /**
     * SORT ORDER MENU ITEM TITLE
     *
     * @param item       MENU ITEM
     */
    public void setSortOrderTitle(MenuItem item, boolean showLatest) {
        if (showLatest) {
            item.setTitle(getString(R.string.journal_sort_order_by_date));
        } else {
            item.setTitle(getString(R.string.journal_sort_order_by_modified));
        }
    }

    /**
     * Builds the editor fragment for the code without showing it, only to run its save step. If
     * isConfirmed reports the record as not confirmed, afterSaveRecord is called, and the list
     * reloads either way. Any exception is logged and its message shown through showError.
     */
    public void openDocument(Long recordId, String garbageCode) {
        try {
            DocumentFormFragment fragment = null;
            if ("T14".equals(garbageCode)) {
                fragment = new TransactionFragment();
            } else if ("T18".equals(garbageCode)) {
                fragment = new TransferFragment();
            } else if ("T19".equals(garbageCode)) {
                fragment = new ExchangeFragment();
            } else if ("T9".equals(garbageCode)) {
                fragment = new DealFragment();
            } else if ("T10".equals(garbageCode)) {
                fragment = new PurchaseFragment();
            }

            // The fragment is never attached here, so it must be handed the table code and the
            // activity before its methods run.
            fragment.setTableName(garbageCode);
            fragment.setMainActivity(getMainActivity());
            if (!fragment.isConfirmed(recordId)) {
                fragment.afterSaveRecord(recordId, false);
            }
            refreshList(false, true);
        } catch (Exception e) {
            e.printStackTrace();
            showError("ERROR: " + e.getMessage());
        }
    }

    protected View setupViews(View mainView) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        try {
            // S56 is stored as a string. A non-numeric value throws, is logged, and leaves
            // dayOffset at its previous value, which is 0 on a fresh fragment.
            dayOffset = Integer.valueOf(sharedPreferences.getString("S56", "0"));
            if (dayOffset > 3660) {
                dayOffset = 3660;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The format is built once, from preference S11 in the current locale, and reused
        // afterwards.
        if (dateFormat == null) {
            String lastDateFormatString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("S11", "dd/MM/yyyy");
            dateFormat = new SimpleDateFormat(lastDateFormatString, AppUtils.getCurrentLocale());
        }

        initPresenter(mainView);

        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) mainView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(AppUtils.getThemeAttrResourceId(getActivity(), R.attr.handyImageTintColor),
                AppUtils.getAccentColorResId(getActivity()),
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A pull forces a full reload and a scroll to the end. The spinner is stopped as soon
            // as refreshList returns.
            public void onRefresh() {
                refreshList(true, true);
                swipeRefresh.setRefreshing(false);
            }
        });

        return mainView;
    }

    /**
     * CHANGE MENU ITEM FOR SHOWING OR HIDING NUMBERS
     *
     * @param item          MENU ITEM
     * @param showStatistic TRUE SHOW
     */
    public void setBalanceTitle(MenuItem item, boolean showStatistic) {
        if (showStatistic) {
            item.setTitle(getString(R.string.hide_record_balance));
        } else {
            item.setTitle(getString(R.string.show_record_balance));
        }
    }

    /**
     * Uses the same code-to-class mapping as openDocumentEditor but opens an empty editor without
     * passing a record.
     */
    public void openNewDocument(String garbageCode) {
        Class documentClass = null;
        if ("T14".equals(garbageCode)) {
            documentClass = TransactionFragment.class;
        } else if ("T18".equals(garbageCode)) {
            documentClass = TransferFragment.class;
        } else if ("T19".equals(garbageCode)) {
            documentClass = ExchangeFragment.class;
        } else if ("T9".equals(garbageCode)) {
            documentClass = DealFragment.class;
        } else if ("T10".equals(garbageCode)) {
            documentClass = PurchaseFragment.class;
        }
        setRetainFlag(true);
        getMainActivity().replaceFragment(documentClass, true);
    }

    /**
     * Per-row display hooks, each computed by the subclass from the row reader.
     */
    public abstract String getItemTitle(DocumentRowReader record);

    public abstract int getItemIconRes(DocumentRowReader record);

    public abstract String getItemSubtitle(DocumentRowReader record);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * While a promo is active the menu is left as it is and super is not called. Otherwise the
     * menu is rebuilt and each toggle is titled from its stored preference: I27 and I26 default to
     * true, I77 to false.
     */
    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        if (getMainActivity().isPromoActive()) {
            return;
        }
        optionsMenu.clear();
        inflater.inflate(R.menu.journal_list, optionsMenu);
        setDayStatisticsTitle(optionsMenu.findItem(R.id.show_day_statistics), BaseActivity.getDefaultPrefs().getBoolean("I27", true));
        setBalanceTitle(optionsMenu.findItem(R.id.show_balance), BaseActivity.getDefaultPrefs().getBoolean("I26", true));
        setSortOrderTitle(optionsMenu.findItem(R.id.sort_order), BaseActivity.getDefaultPrefs().getBoolean("I77", false));
        // The trash item may be absent from the inflated menu, hence the null check.
        MenuItem menuItem = optionsMenu.findItem(R.id.trash);
        if (menuItem != null) {
            setTrashMenuTitle(menuItem, presenter.isRecycleBinShown());
        }
        super.onCreateOptionsMenu(optionsMenu, inflater);
    }

    /**
     * When the fragment becomes visible again, the list refreshes without a full reload.
     */
    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        if (!isHidden && isAdded() && getMainActivity() != null) {
            refreshList(false, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        performHaptic((View) null);
        if (item.getItemId() == R.id.refresh) {
            refreshList(true, true);
            return true;
        }
        if (item.getItemId() == R.id.filter) {
            showFilterDialog();
            return true;
        }
        // Each toggle reads its preference, inverts it, stores the new value, retitles the item
        // and reloads; isHidden holds that new, inverted value. Example: I27 true becomes false,
        // so the item offers to show statistics and the adapter hides details.
        if (item.getItemId() == R.id.show_day_statistics) {
            boolean isHidden = !BaseActivity.getDefaultPrefs().getBoolean("I27", true);
            BaseActivity.getDefaultPrefs().edit().putBoolean("I27", isHidden).apply();
            setDayStatisticsTitle(item, isHidden);
            presenter.adapter.setShowDetails(isHidden);
            refreshList(false, true);
            return true;
        }
        if (item.getItemId() == R.id.sort_order) {
            boolean isHidden = !BaseActivity.getDefaultPrefs().getBoolean("I77", false);
            // Unlike the other toggles, this one uses commit, which writes synchronously before
            // refreshList runs.
            BaseActivity.getDefaultPrefs().edit().putBoolean("I77", isHidden).commit();
            setSortOrderTitle(item, isHidden);
            refreshList(false, true);
            return true;
        }
        if (item.getItemId() == R.id.show_balance) {
            boolean isHidden = !BaseActivity.getDefaultPrefs().getBoolean("I26", true);
            BaseActivity.getDefaultPrefs().edit().putBoolean("I26", isHidden).apply();
            setBalanceTitle(item, isHidden);
            presenter.adapter.setShowAmounts(isHidden);
            refreshList(false, true);
            return true;
        }
        if (item.getItemId() == R.id.add) {
            onAddRequested();
            return true;
        }
        // reload flips the recycle bin first, so the title is set afterwards from the new state.
        if (item.getItemId() == R.id.trash) {
            reload();
            setTrashMenuTitle(item, presenter.isRecycleBinShown());
            return true;
        }
        if (item.getItemId() == R.id.reload) {
            showReloadDialog();
            return true;
        }
        if (item.getItemId() == R.id.reload_push) {
            showPushReloadDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the retain flag raised before an editor opened. Then, if the fragment is attached and
     * visible and its activity is alive, the list refreshes without a full reload. It scrolls to
     * the end only if the presenter holds no items yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        setRetainFlag(false);

        if (isAdded() && getActivity() != null && !getMainActivity().isFinishingOrDestroyed() && !isHidden()) {
            boolean scrollToEnd = presenter.getItemCount() == 0;
            refreshList(scrollToEnd, false);
        }
    }
}
