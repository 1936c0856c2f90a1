/*
 * Lists the rate rows whose C46 matches the id in B1, within a date range, and marks each step
 * between neighbouring rates with a colored up or down arrow. The fragment's arguments hold the
 * shared state: B1 selects the rows, B4 is a label passed to the editor and used in the title, and
 * B5/B6 bound the range that the filter dialog edits. loadItems rebuilds the items list from two
 * queries: the range itself, plus the latest row before it. The adapter renders that same list
 * object. isGuideEnabled picks the query order and how arrows are assigned, and both modes end
 * with the oldest row first.
 */
package com.beldetec.money.currency;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.roster.lookup.DateLookup;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CurrencyRateListFragment extends BaseFragment implements View.OnClickListener, DragStartListener {
    /**
     * Filled only by loadItems and handed to the adapter by reference, so it must be cleared and
     * refilled in place, never replaced.
     */
    private final ArrayList<CurrencyRate> items = new ArrayList<>();
    private SimpleDateFormat dateFormat;

    public ItemTouchHelper touchHelper;
    private CurrencyRateAdapter adapter;

    private String incomeColor;
    private String expenseColor;

    private RecyclerView recyclerView;

    /**
     * The default range is 100 days. B6 is the end of today and B5 the start of the day 100 days
     * earlier.
     */
    public CurrencyRateListFragment() {
        setArguments(new Bundle());
        long endNowData = AppUtils.endOfDay(System.currentTimeMillis());
        long startDate = AppUtils.startOfDay(AppUtils.addDays(endNowData, -100));
        getArguments().putLong("B5", startDate);
        getArguments().putLong("B6", endNowData);
    }

    private void openNewEditor() {
        openEditor(0);
    }

    /**
     * Fetches the single newest row with C25 before minDate, so the first row in range has a
     * neighbour to compare against for its arrow.
     */
    private StringBuilder buildPreviousQuery(long minDate, long rateId) {
        return new StringBuilder("SELECT x.*")
                .append(",sd.").append("L43").append(" AS ").append("M9")
                .append(" FROM ").append("T5").append(" x LEFT JOIN ").append("T26").append(" sd ON x.").append("L36").append(" = sd.").append("L36")
                .append(" WHERE ").append("C46").append(" == '").append(rateId).append("' AND x.").append("C25")
                .append(" < '").append(minDate).append("' ")
                .append(" ORDER BY ").append("C25").append("  DESC LIMIT 1 ");
    }

    private void openEditor(long id) {
        // An id of 0 opens the editor for a new record. Without arguments, B1 and B4 fall back to
        // 0 and an empty string.
        CurrencyRateDialog dialog = CurrencyRateDialog.newInstance(this, getArguments() == null ? 0 : getArguments().getLong("B1"), getArguments() == null ? "" : getArguments().getString("B4"), id);
        dialog.show(getFragmentManager(), CurrencyRateDialog.class.getName());
    }

    /**
     * Both bounds are inclusive. Rows come oldest first, or newest first when isGuideEnabled is
     * true, and addItemFromCursor relies on that order to place each row and its arrow.
     */
    private StringBuilder buildRangeQuery(long minDate, long maxDate, long rateId) {
        return new StringBuilder("SELECT x.*")
                .append(",sd.").append("L43").append(" AS ").append("M9")
                .append(" FROM ").append("T5").append(" x LEFT JOIN ").append("T26").append(" sd ON x.").append("L36").append(" = sd.").append("L36")
                .append(" WHERE ").append("C46").append(" == '").append(rateId).append("' ")
                .append(" AND x.").append("C25").append(" >= '").append(minDate).append("' AND x.").append("C25")
                .append(" <= '").append(maxDate).append("' ")
                .append(" ORDER BY ").append("C25")
                .append((isGuideEnabled() ? " DESC" : ""));
    }

    private void loadPrevious(long startDate, long rateId) {
        StringBuilder query = buildPreviousQuery(startDate, rateId);
        runQuery(query);
    }

    /**
     * Each row goes through addItemFromCursor in cursor order, and the cursor is closed after
     * reading. A query with no rows leaves the list unchanged.
     */
    private void runQuery(StringBuilder query) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor cursor = db.rawQuery(query.toString(), new String[]{});

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    addItemFromCursor(cursor);
                }
            }
            cursor.close();
        }
    }

    private void addItemFromCursor(Cursor cursor) {
        long trnDate = cursor.getLong(cursor.getColumnIndex("C25"));
        String literalCode = cursor.getString(cursor.getColumnIndex("C4"));
        long id = cursor.getLong(cursor.getColumnIndex("id"));
        String dateIconLiteral = cursor.getString(cursor.getColumnIndex("M9"));
        long currencyFk = cursor.getLong(cursor.getColumnIndex("L36"));

        // dateIcon ends as 0 for an empty or unknown code, -1 for the NO_PIC code, or otherwise
        // the lookup's icon id. The adapter shows a default icon for 0 and none for a negative
        // value.
        int dateIcon = 0;
        if (dateIconLiteral != null && !"".equals(dateIconLiteral)) {
            if (DateLookup.NO_PIC.getCode().equals(dateIconLiteral)) {
                dateIcon = -1;
            } else {
                DateLookup dl = DateLookup.fromCode(dateIconLiteral);
                dateIcon = dl != null ? dl.getIconId() : 0;
            }
        }

        String displayLiteralCode = MoneyFormat.formatPreciseText(literalCode);
        String arrow = null;

        // mark the neighbouring rate with an up or down arrow
        if (isGuideEnabled()) {
            if (items.size() > 0) {
                CurrencyRate oldObj = items.get(0);
                BigDecimal oldLiteralCode = MoneyFormat.parseAmount(oldObj.literalCode);
                BigDecimal newLiteralCode = MoneyFormat.parseAmount(literalCode);
                if (newLiteralCode.compareTo(oldLiteralCode) < 0) {
                    oldObj.rate = oldObj.rate + AppUtils.colorizeHtml(incomeColor, "&uarr;");
                } else {
                    oldObj.rate = oldObj.rate + AppUtils.colorizeHtml(expenseColor, "&darr;");
                }
            }
        } else {
            // Here rows arrive oldest first, so the last item is the next older row, and this
            // newer row gets the up arrow when it is higher. In the same example, 1.20 gets
            // the up arrow because 1.20 > 1.10.
            if (items.size() > 0) {
                CurrencyRate oldObj = items.get(items.size() - 1);
                BigDecimal oldLiteralCode = MoneyFormat.parseAmount(oldObj.literalCode);
                BigDecimal newLiteralCode = MoneyFormat.parseAmount(literalCode);
                // Equal amounts are not greater, so they get a down arrow.
                if (newLiteralCode.compareTo(oldLiteralCode) > 0) {
                    arrow = AppUtils.colorizeHtml(incomeColor, "&uarr;");
                } else {
                    arrow = AppUtils.colorizeHtml(expenseColor, "&darr;");
                }
            }
        }

        // In either mode the oldest row loaded gets no arrow, since it has no older neighbour to
        // compare with. dateFormat must already be set by onCreateView.
        CurrencyRate item = new CurrencyRate(id, trnDate, literalCode, dateFormat.format(new Date(trnDate)), displayLiteralCode, currencyFk, dateIcon);
        if (arrow != null) {
            item.rate = item.rate + arrow;
        }
        // Inserting at the front reverses the newest-first cursor order, so both modes end with
        // the oldest row at index 0.
        if (isGuideEnabled()) {
            items.add(0, item);
        } else {
            items.add(item);
        }
    }

    private void queryRange(long startDate, long endDate, long rateId) {
        StringBuilder query = buildRangeQuery(startDate, endDate, rateId);
        runQuery(query);
    }

    protected void showFilter() {
        CurrencyRateFilterDialog dialog = CurrencyRateFilterDialog.newInstance(this);
        dialog.show(this.getMainActivity().getActiveFragmentManager(), CurrencyRateFilterDialog.class.getName());
    }

    /**
     * Scrolls to the last item when the list is shown in reversed order
     */
    public void isTrashLearned() {
        // In guide mode the newest row sits at the end of the list, so this jumps to it.
        if (isGuideEnabled()) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Called by the adapter to start dragging an item.
     *
     * @param viewHolder viewHolder Which will be dragged to the specified position.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is created in onCreateView, so drags can start only after the view exists.
        touchHelper.startDrag(viewHolder);
    }

    public void onItemClick(View view, RateViewHolder holder) {
        getMainActivity().hapticFeedback(view);
        openEditor(holder.rateId);
    }

    @Override
    public void applyRecord(MoneyRecord record) {
        // A null record leaves the arguments untouched. Otherwise the record's id becomes the B1
        // filter and its comment the B4 label, each only when not null, and any bundle under B51
        // is dropped.
        if (record != null) {
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
                setArguments(arguments);
            }
            if (record.id != null) {
                arguments.putLong("B1", record.id);
            }
            if (record.comment != null) {
                arguments.putString("B4", record.comment);
            }
            if (arguments.getBundle("B51") != null) {
                arguments.remove("B51");
            }
        }
    }

    public void reloadRates() {
        // Reloads without scrolling.
        refreshAll(false);
        adapter.notifyDataSetChanged();
    }

    public void loadItems(View view) {
        Bundle b = getArguments();

        // These defaults apply only when B5 or B6 is absent; the constructor sets both.
        long filterToDate = AppUtils.endOfDay(System.currentTimeMillis());
        long filterFromDate = AppUtils.startOfDay(AppUtils.addDays(filterToDate, -100));

        long minDate = b.getLong("B5", filterFromDate);
        long maxDate = b.getLong("B6", filterToDate);
        // Cleared first because addItemFromCursor compares each row with rows already in the list,
        // and leftovers would get wrong arrows.
        items.clear();
        long idRate = getArguments() == null ? 0 : getArguments().getLong("B1");
        // The query order matches the read order addItemFromCursor expects. In guide mode the
        // newest-first range comes before the older neighbour. Otherwise the older neighbour comes
        // first and the range follows oldest first.
        if (isGuideEnabled()) {
            queryRange(minDate, maxDate, idRate);
            loadPrevious(minDate, idRate);
        } else {
            loadPrevious(minDate, idRate);
            queryRange(minDate, maxDate, idRate);
        }
        
        // The switcher shows child 1 when nothing was loaded and child 0 otherwise. Each branch
        // checks the current child first so it moves at most one step.
        if (items.size() == 0) {
            ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
            if (switcher.getDisplayedChild() == 0) {
                switcher.showNext();
            }
        } else {
            ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
            if (switcher.getDisplayedChild() == 1) {
                switcher.showPrevious();
            }
        }
    }

    /**
     * Needs onCreateView to have run, since it uses the fragment's view and the adapter.
     */
    public void refreshAll(boolean scrollToBottom) {
        loadItems(getView());
        adapter.notifyDataSetChanged();
        if (scrollToBottom) {
            isTrashLearned();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // adds the menu option into the action bar
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While a promo is active, the menu is left as it is and no add or filter items are added.
        if (getMainActivity().isPromoActive()) {
            return;
        }

        menu.clear(); // remove all previously existing menu items, if any
        inflater.inflate(R.menu.add_and_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Colors and the date format are set up before loadItems, which reads them while building
        // each row.
        incomeColor = ColorPickerBox.toHex(AppUtils.getThemeColor(getMainActivity(), R.attr.handyIncomeColor));
        expenseColor = ColorPickerBox.toHex(AppUtils.getThemeColor(getMainActivity(), R.attr.handyExpenseColor));

        String dateFormatStr = BaseActivity.getDefaultPrefs().getString("S12", "dd/MM/yyyy HH:mm");
        // Four-digit years are shortened, so the default pattern becomes dd/MM/yy HH:mm.
        dateFormatStr = dateFormatStr.replace("yyyy", "yy");
        dateFormat = new SimpleDateFormat(dateFormatStr, AppUtils.getCurrentLocale());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_catalog_currency_rate_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.item_list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        // Runs before the adapter exists. The adapter created next wraps the list this fills.
        loadItems(view); // get the dB items

        // creating our NEW adapter
        adapter = new CurrencyRateAdapter(items, this);

        // attach adapter to the recycler view
        recyclerView.setAdapter(adapter);

        // show the latest rate
        isTrashLearned();

        //attaching the touchHelper to recycler view
        ItemTouchCallback itt = new ItemTouchCallback(adapter, true);
        touchHelper = new ItemTouchHelper(itt);
        touchHelper.attachToRecyclerView(recyclerView);

        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setColorSchemeResources(AppUtils.getThemeAttrResourceId(getActivity(), R.attr.handyImageTintColor),
                AppUtils.getAccentColorResId(getActivity()),
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload runs synchronously, so the refresh indicator is turned off as soon as
                // it returns.
                refreshAll(true);
                swipeLayout.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        performHaptic(null);
        if (item.getItemId() == R.id.add) {
            // Opens the editor with id 0, meaning a new record.
            openNewEditor();
            return true;
        } else if (item.getItemId() == R.id.filter) {
            showFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getAppName() {
        // The title is the B4 label followed by the currency rates string. With no arguments, the
        // label part is empty.
        return (getArguments() == null ? "" : getArguments().getString("B4")) + " " + getString(R.string.currency_rates);
    }

    @Override
    public int getPosition() {
        return R.string.currency_rates;
    }

}
