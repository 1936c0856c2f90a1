/*
 * Abstract base for a screen that lists documents of one type code and routes user actions on
 * them. setTypeCode has to run before setupView, which builds the DocumentListPresenter from it
 * and stores the form class. Most other methods dereference that presenter or form class.
 * setupView also fills default date-range arguments from a preference and wires pull-to-refresh.
 * Menu items lead to refresh, filter, new-entry and recycle-bin toggling. Delete and edit choose a
 * form fragment by type code and call it directly, without showing it. Subclasses supply titles,
 * subtitles, icons and the filter UI.
 */
package com.beldetec.money.transaction;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.TransactionReportFragment;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.budget.document.BudgetDocumentFragment;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.operation.template.OperationTemplateFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.recycler.DragStartListener;

import java.text.SimpleDateFormat;

public abstract class TransactionListFragment extends TransactionReportFragment implements DragStartListener {

    /**
     * This class never assigns this field. onStartDrag dereferences it, so it has to be set before
     * any drag begins.
     */
    public android.support.v7.widget.helper.ItemTouchHelper adapter;
    /**
     * Created in setupView. refreshList, the menu callbacks and onResume all use it, so they must
     * not run before setupView.
     */
    public DocumentListPresenter listHelper;
    protected View mainContent;
    /**
     * Passed to the presenter in setupView. deleteEntry and editEntry compare it with codes such
     * as "T14" to choose a form.
     */
    private String typeCode;
    private Class<? extends DocumentFormFragment> entryClass;
    /**
     * Days back from today for the default start. Zero or a negative value means the start of the
     * current month.
     */
    private int dayOffset = 0;

    /**
     * Does nothing while the recycle bin is shown. Otherwise it opens the form class with an empty
     * record.
     */
    private void openNewEntry() {
        if (!listHelper.isInRecycleBin()) {
            MoneyRecord cv = new MoneyRecord();
            getMainActivity().openFragment(entryClass, true, cv);
        }
    }

    /**
     * Example: with dayOffset 7 the result is the start of the day seven days ago, and with 0 it
     * is the start of the current month.
     */
    protected long getStartMillis() {
        if (dayOffset > 0) {
            return AppUtils.startOfDay(AppUtils.addDays(System.currentTimeMillis(), -dayOffset));
        } else {
            return AppUtils.startOfMonth(System.currentTimeMillis());
        }
    }

    protected long getEndMillis() {
        return AppUtils.endOfTomorrow(System.currentTimeMillis());
    }

    /**
     * Order matters here: the confirmation is shown, then the bin state flips, then a forced
     * reload shows the other set of rows.
     */
    public void resetAndReload() {
        showTrashConfirm();
        listHelper.toggleRecycleBin();
        refreshList(false, true);
    }

    public String getTypeCode() {
        return typeCode;
    }

    protected abstract void showFilter();

    /**
     * Hook for subclasses; this class returns the date unchanged.
     */
    public long adjustTimestamp(DocumentRowReader row, long date) {
        return date;
    }

    protected View setupView(final View v, Class<? extends DocumentFormFragment> formFragmentClass) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());

        // number of days back for the default start date, capped at 3660
        try {
            // A non-numeric preference throws NumberFormatException, which is caught and leaves
            // dayOffset at its previous value. A negative number passes the cap and is treated
            // like 0 by getStartMillis.
            dayOffset = Integer.valueOf(sharedPrefs.getString("S56", "0"));
            if (dayOffset > 3660) {
                dayOffset = 3660;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        entryClass = formFragmentClass;

        // The inherited date format is built only once, from preference "S11" with the pattern
        // dd/MM/yyyy as default.
        if (dateFormat == null) {
            String dateFormatString = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).getString("S11", "dd/MM/yyyy");
            dateFormat = new SimpleDateFormat(dateFormatString, AppUtils.getCurrentLocale());
        }

        mainContent = v.findViewById(R.id.main_content);

        // The presenter receives typeCode now, so setTypeCode must already have been called.
        listHelper = new DocumentListPresenter(this, typeCode, v);

        // The arguments must not be null here. B5 and B6 are filled only when absent, so a range
        // set earlier, for example by applyRecord, is kept.
        Bundle arguments = getArguments();
        if (!arguments.containsKey("B5")) {
            arguments.putLong("B5", getStartMillis());
        }

        if (!arguments.containsKey("B6")) {
            arguments.putLong("B6", getEndMillis());
        }

        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(AppUtils.getThemeAttrResourceId(getActivity(), R.attr.handyImageTintColor),
                AppUtils.getAccentColorResId(getActivity()),
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Forces a reload and scrolls to the end. The spinner is cleared as soon as
                // refreshList returns.
                refreshList(true, true);
                swipeRefresh.setRefreshing(false);
            }
        });

        return v;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        adapter.startDrag(holder);
    }

    /**
     * Empty hook for subclasses.
     */
    public void prepareMenu(Menu menu) {

    }

    /**
     * Copies the record's fields into arguments B5 to B17. A positive number or non-null string is
     * stored, while zero, a negative number or null removes the key, so a filter value from a
     * previous call cannot remain. A null record changes nothing, and a missing bundle is created
     * first.
     */
    @Override
    public void applyRecord(MoneyRecord item) {
        if (item != null) {

            Bundle b = getArguments();
            if (b == null) {
                b = new Bundle();
                setArguments(b);
            }

            if (item.targetId > 0) {
                b.putLong("B5", item.targetId);
            } else {
                b.remove("B5");
            }

            if (item.position > 0) {
                b.putLong("B6", item.position);
            } else {
                b.remove("B6");
            }

            if (item.symbol != null) {
                b.putString("B7", item.symbol);
            } else {
                b.remove("B7");
            }

            if (item.purseId > 0) {
                b.putLong("B8", item.purseId);
            } else {
                b.remove("B8");
            }

            if (item.payee != null) {
                b.putString("B9", item.payee);
            } else {
                b.remove("B9");
            }

            if (item.time > 0) {
                b.putLong("B10", item.time);
            } else {
                b.remove("B10");
            }

            if (item.type != null) {
                b.putString("B11", item.type);
            } else {
                b.remove("B11");
            }
            if (item.version > 0) {
                b.putLong("B12", item.version);
            } else {
                b.remove("B12");
            }

            if (item.tag != null) {
                b.putString("B13", item.tag);
            } else {
                b.remove("B13");
            }
            if (item.count > 0) {
                b.putLong("B14", item.count);
            } else {
                b.remove("B14");
            }

            if (item.uuid != null) {
                b.putString("B15", item.uuid);
            } else {
                b.remove("B15");
            }
            if (item.goodsId > 0) {
                b.putLong("B16", item.goodsId);
            } else {
                b.remove("B16");
            }

            if (item.goodsName != null) {
                b.putString("B17", item.goodsName);
            } else {
                b.remove("B17");
            }
            // Drops the nested "B51" bundle only when one is present.
            if (b.getBundle("B51") != null) {
                b.remove("B51");
            }


        }
    }

    /**
     * Reloads the data before asking the presenter to refresh, and scrolls only after that.
     */
    public void refreshList(boolean scrollToEnd, boolean force) {
        listHelper.reload();
        listHelper.refreshIfVisible(force);

        if (scrollToEnd) {
            listHelper.scrollToEnd();
        }
    }

    /**
     * Default answer is false, meaning the action was not handled.
     */
    public boolean handleAction(int type, long id, String title) {
        return false;
    }

    /**
     * Creates the form class by reflection, which needs an accessible no-argument constructor,
     * then calls revokeConfirmation on it. Any failure is shown as an error and returns false.
     */
    public boolean openEntry(long id) {
        DocumentFormFragment dff;

        try {
            dff = entryClass.newInstance();
            dff.setTableName(getTypeCode());
            dff.revokeConfirmation(id);
        } catch (Exception e) {
            e.printStackTrace();
            showError("ERROR: " + e.getMessage());
            return false;
        }
        return true;

    }

    public void showListForId(Long itemId) {
        showListFiltered(itemId);
    }

    /**
     * Does nothing until setupView has stored a form class. The retain flag is set before the new
     * fragment opens.
     */
    public void showListFiltered(Long itemId) {
        if (entryClass != null) {

            setRetainFlag(true);
            MoneyRecord cv = new MoneyRecord();
            cv.id = itemId;

            getMainActivity().openFragment(entryClass, true, cv);
        }
    }

    /**
     * Chooses the form by type code and sets a DashboardFragment static flag for T15, T17 and T12.
     * An unmatched code leaves dff null, so the following call throws, and the catch shows that as
     * an error. afterSaveRecord runs only for items that are not confirmed, and the list is
     * reloaded only on success.
     */
    public void deleteEntry(Long itemId) {
        if (entryClass != null) {
            DocumentFormFragment dff = null;
            try {

                if ("T14".equals(getTypeCode())) {
                    dff = new TransactionFragment();
                } else if ("T18".equals(getTypeCode())) {
                    dff = new TransferFragment();
                } else if ("T19".equals(getTypeCode())) {
                    dff = new ExchangeFragment();
                } else if ("T9".equals(getTypeCode())) {
                    dff = new DealFragment();
                } else if ("T10".equals(getTypeCode())) {
                    dff = new PurchaseFragment();
                } else if ("T15".equals(getTypeCode())) {
                    dff = new BudgetDocumentFragment();
                    DashboardFragment.refreshOnResume = true;
                } else if ("T17".equals(getTypeCode())) {
                    dff = new OperationTemplateFragment();
                    DashboardFragment.refreshOnShow = true;
                } else if ("T12".equals(getTypeCode())) {
                    dff = new TaskDocumentFragment();
                    DashboardFragment.refreshAll = true;
                }

                dff.setTableName(getTypeCode());
                dff.setMainActivity(getMainActivity());

                if (!dff.isConfirmed(itemId)) {
                    dff.afterSaveRecord(itemId, false);
                }
                refreshList(false, true);
            } catch (Exception e) {
                e.printStackTrace();
                showError("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * Uses the same dispatch as deleteEntry but always calls revokeConfirmation before the forced
     * reload.
     */
    public void editEntry(Long itemId) {
        if (entryClass != null) {
            DocumentFormFragment dff = null;
            try {

                if ("T14".equals(getTypeCode())) {
                    dff = new TransactionFragment();
                } else if ("T18".equals(getTypeCode())) {
                    dff = new TransferFragment();
                } else if ("T19".equals(getTypeCode())) {
                    dff = new ExchangeFragment();
                } else if ("T9".equals(getTypeCode())) {
                    dff = new DealFragment();
                } else if ("T10".equals(getTypeCode())) {
                    dff = new PurchaseFragment();
                } else if ("T15".equals(getTypeCode())) {
                    dff = new BudgetDocumentFragment();
                    DashboardFragment.refreshOnResume = true;
                } else if ("T17".equals(getTypeCode())) {
                    dff = new OperationTemplateFragment();
                    DashboardFragment.refreshOnShow = true;
                } else if ("T12".equals(getTypeCode())) {
                    dff = new TaskDocumentFragment();
                    DashboardFragment.refreshAll = true;
                }

                dff.setTableName(getTypeCode());
                dff.setMainActivity(getMainActivity());
                dff.revokeConfirmation(itemId);
                refreshList(false, true);
            } catch (Exception e) {
                e.printStackTrace();
                showError("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * Same as showListFiltered, but the record also carries isSynced = true, so the form opens a copy.
     */
    public void openListWithFlag(Long itemId) {
        if (entryClass != null) {
            setRetainFlag(true);
            MoneyRecord cv = new MoneyRecord();
            cv.id = itemId;
            cv.isSynced = true;

            getMainActivity().openFragment(entryClass, true, cv);
        }
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public abstract String getTypeTitle(String cmd);

    public abstract String getItemTitle(DocumentRowReader row);

    public abstract int getItemIconRes(DocumentRowReader row);

    public abstract String getItemSubtitle(DocumentRowReader row);

    /**
     * Unboxes the id, so a null id throws NullPointerException.
     */
    public void selectEntry(Long id) {
        listHelper.deleteItem(id.longValue());
    }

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


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the menu is suppressed, the existing menu is left as it is.
        if (getMainActivity().isMenuSuppressed()) {
            return;
        }

        menu.clear();
        inflater.inflate(R.menu.document_list, menu);
        MenuItem item = menu.findItem(R.id.trash);
        if (item != null) {
            // The trash item's title reflects whether the presenter is in the recycle bin.
            setTrashMenuTitle(item, listHelper.isInRecycleBin());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible again, refreshes without forcing or scrolling.
        if (!hidden && isAdded() && getMainActivity() != null) {
            refreshList(false, false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        performHaptic(null);
        if (item.getItemId() == R.id.refresh) {
            refreshList(true, true);
            return true;
        } else if (item.getItemId() == R.id.filter) {
            showFilter();
            return true;
        } else if (item.getItemId() == R.id.add) {
            openNewEntry();
            return true;
        } else if (item.getItemId() == R.id.trash) {
            resetAndReload();
            // Retitles the item after the toggle, so the title matches the new bin state.
            setTrashMenuTitle(item, listHelper.isInRecycleBin());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        setRetainFlag(true);
        if (isAdded() && getActivity() != null && !getMainActivity().isRefreshSuspended() && !isHidden()) {
            // Scrolls to the end only when the list is empty, as on a first load. The refresh is
            // skipped while hidden or while the activity suspends refreshes.
            refreshList(listHelper.getItemCount() == 0, false);
        }
    }
}
