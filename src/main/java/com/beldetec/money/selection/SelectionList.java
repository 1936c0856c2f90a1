/*
 * Runs a folder-style pick list inside a SelectionDialog. It queries the table named by a category
 * code, turns each row into a RecordInfo and shows the rows through SelectionAdapter. A deque of
 * RecordInfo serves as the navigation stack: a default entry pushed first marks the root, the top
 * entry is the folder being shown, opening a folder pushes it, and the "..." row pops back up. The
 * constructor sets the layout, seeds the stack, picks a CatalogListFragment for the category,
 * wires the adapter and drag helper, and loads the first level; swipe-to-refresh reloads the same
 * level. Choices reach the caller through SelectionListener.onSelected.
 */
package com.beldetec.money.selection;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ViewSwitcher;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.Countable;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.catalog.account.AccountGroup;
import com.beldetec.money.catalog.account.AccountListFragment;
import com.beldetec.money.category.CategoryIcon;
import com.beldetec.money.category.CategoryListFragment;
import com.beldetec.money.currency.CurrencyListFragment;
import com.beldetec.money.catalog.family.FamilyListFragment;
import com.beldetec.money.catalog.goods.GoodsListFragment;
import com.beldetec.money.notification2.NotificationMonitorFragment;
import com.beldetec.money.party.PartyListFragment;
import com.beldetec.money.catalog.project.ProjectListFragment;
import com.beldetec.money.catalog.quote.QuoteListFragment;
import com.beldetec.money.catalog.sms.DemoDataFragment;
import com.beldetec.money.tasktype.TaskTypeListFragment;
import com.beldetec.money.query.ReportQueries;
import com.beldetec.money.roster.lookup.DateLookup;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SelectionDialog;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class SelectionList implements DragStartListener {

    public final RecyclerView recyclerView;
    private final SelectionAdapter adapter;
    private final String category;
    /**
     * This list is shared with the adapter, and reloadItems clears and refills it in place.
     */
    private final ArrayList<RecordInfo> items = new ArrayList<>();
    /**
     * push, peek and pop all work at the head, so peek returns the folder being shown and
     * iteration runs from the newest entry down to the root.
     */
    private final Deque<RecordInfo> navigationStack = new ArrayDeque<>();
    public final ItemTouchHelper touchHelper;
    private final SelectionDialog dialog;
    /**
     * A null value opens the list at the root; otherwise loadParentChain seeds the stack from this
     * record's ancestors.
     */
    private final Long parentId;
    private final SelectionListener listener;
    /**
     * The handler supplies the query, labels, subtitles and row visibility for the chosen table.
     */
    private CatalogListFragment handler;

    public SelectionList(SelectionListener lsn, String crit, View root, Activity activity, Long parId, SelectionDialog dlg) {
        listener = lsn;
        category = crit;
        parentId = parId;
        dialog = dlg;
        recyclerView = root.findViewById(R.id.item_list);
        // The column count comes from preference "B56" and defaults to 1, which gives a vertical
        // list. applyColumnCount reads dialog.getActivity(), so dialog must already be assigned,
        // as it is above.
        applyColumnCount(BaseActivity.getDefaultPrefs().getInt("B56", 1));

        // The root is pushed first so it stays at the bottom when loadParentChain pushes ancestors
        // above it.
        navigationStack.push(new RecordInfo());
        loadParentChain();

        if("T6".equals(crit)) {
            handler = new CategoryListFragment();
        }else if("T4".equals(crit)) {
            handler = new CurrencyListFragment();
        } else if("T2".equals(crit)) {
            handler = new AccountListFragment();
        } else if("T8".equals(crit)) {
            handler = new PartyListFragment();
        }else if("T24".equals(crit)) {
            handler = new ProjectListFragment();
        }else if("T7".equals(crit)) {
            handler = new GoodsListFragment();
        }else if("T1".equals(crit)) {
            handler = new TaskTypeListFragment();
        }else if("T33".equals(crit)) {
            handler = new QuoteListFragment();
        }else if("T32".equals(crit)) {
            handler = new FamilyListFragment();
        }else if("T29".equals(crit)) {
            handler = new DemoDataFragment();
        }else if("T38".equals(crit)){
            handler = new NotificationMonitorFragment();
        }
        // The table name must be set before reloadItems, because reloadItems builds its query
        // through handler.buildQuery.
        this.handler.setTableName(crit);

        adapter = new SelectionAdapter(items, this, this);
        recyclerView.setAdapter(adapter);

        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        // reloadItems only fills the list; notifyDataChanged is what redraws the rows.
        reloadItems();
        notifyDataChanged();

        final SwipeRefreshLayout swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        int theme1 = AppUtils.getThemeAttrResourceId(activity, R.attr.handyImageTintColor);
        int theme3 = AppUtils.getAccentColorResId(activity);
        swipeRefreshLayout.setColorSchemeResources(theme1,
                theme3,
                android.R.color.holo_orange_light,android.R.color.holo_red_light);
        // A refresh keeps the current stack top, reloads that level, and then stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadItems();
                notifyDataChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * One query joins the category table to itself along C19 three times to find the parent,
     * grandparent and great-grandparent of the record with id parentId, and pushes the ones it
     * finds. For record 12 with C19 7, where 7 has C19 3 and 3 has no parent, it pushes 3 and then
     * 7, so the list opens at folder 7, which holds record 12. At most three ancestors are pushed.
     */
    private void loadParentChain() {
        if(parentId != null) {
            // Special handling for nested elements. We need to fill in all the parents to get
            // a full navigational stack.
            String parentTable = category, granpaTable = category, grangranpaTable = category;

            String parentFolder = String.valueOf(parentId);
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT x.* ,k.C8 AS C28,l.C8 AS C29,m.C8 AS C30")
                    .append(",k.id AS C34,l.id AS C35,m.id AS C36 FROM ").append(category).append(" x")
                    .append(" LEFT JOIN ").append(parentTable).append(" k ON x.C19 = k.id")
                    .append(" LEFT JOIN ").append(granpaTable).append(" l ON k.C19 = l.id")
                    .append(" LEFT JOIN ").append(grangranpaTable).append(" m ON l.C19 = m.id")
                    .append(" WHERE x.id = '").append(parentFolder).append("' ");
            Cursor vc = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sb.toString(), new String[0]);
            try {
                // A null or empty cursor leaves only the root on the stack.
                if (vc != null && vc.getCount() > 0) {
                    vc.moveToFirst();
                    // Ancestors are pushed from farthest to nearest so the nearest ends up on top.
                    // An id of zero or less is skipped.
                    long xId = vc.getLong(vc.getColumnIndex("C36"));
                    if (xId > 0) {
                        navigationStack.push(new RecordInfo(xId,
                                vc.getString(vc.getColumnIndex("C30"))));
                    }
                    xId = vc.getLong(vc.getColumnIndex("C35"));
                    if (xId > 0) {
                        navigationStack.push(new RecordInfo(xId,
                                vc.getString(vc.getColumnIndex("C29"))));
                    }
                    xId = vc.getLong(vc.getColumnIndex("C34"));
                    if (xId > 0) {
                        navigationStack.push(new RecordInfo(xId,
                                vc.getString(vc.getColumnIndex("C28"))));
                    }
                }
            } finally {
                if (vc != null) {
                    vc.close();
                }
            }
        }
    }

    /**
     * Rebuilds items for the folder on top of the stack. It builds a breadcrumb, adds a "..." up
     * row when not at the root, filters rows by C19 and any SelectBox clause, runs the handler's
     * query, converts each row and switches between the list and the empty view. Callers must call
     * notifyDataChanged afterwards.
     */
    public void reloadItems() {
        final long currentTopId = navigationStack.peek().id;
        String breadCrumb = "";
        // Iteration runs from top to bottom, so each name is put in front. A stack of B on top of
        // A on top of the root gives "A -> B". Entries with an id that is not positive are
        // skipped.
        for (RecordInfo rec : navigationStack) {
            if (rec.id > 0) {
                if (!"".equals(breadCrumb)) {
                    breadCrumb = " -> " + breadCrumb;
                }
                breadCrumb = rec.name + breadCrumb;
            }
        }

        items.clear();
        String filExpr = null;
        if (currentTopId != 0) {
            // The up row has id 0, which onItemClick and onItemSelected treat as going up. It
            // carries the breadcrumb.
            items.add(0,new RecordInfo(0, R.drawable.catalog_folder_up, "...", true, false, 0, true, breadCrumb, -1,0L, null));
            filExpr = "x.C19 = '" + currentTopId + "'";
        } else {
            // At the root, rows count as top level when C19 is NULL, '0' or empty.
            filExpr = " (x.C19 IS NULL OR x.C19 = '0' OR x.C19 = '' )";
        }

        if(dialog.getArguments() != null) {
            dialog.getArguments().getInt("DI");
            if(dialog.callback instanceof SelectBox) {
                CharSequence filClause = ((SelectBox) dialog.callback).buildFilterClause();
                // The clause is appended with no connector, so it has to begin with its own
                // operator, such as " AND ...".
                filExpr += filClause;
            }
        }
        // Rows whose C24 is '1' are left out. The IS NULL test keeps rows where C24 is NULL, which
        // a plain != comparison would drop in SQL.
        filExpr += " AND (x.C24 != '1' OR x.C24 IS NULL )";
        String ord = ItemBrowser.sortClause(category);
        String qryStm = handler.buildQuery(filExpr, ord);
        Cursor vc = HandyApplication.getDatabase().getReadableDatabase().rawQuery(qryStm, new String[0]);
        try {
            if (vc != null && vc.getCount() > 0) {
                // Balances are loaded once per reload, only for category "T2" and only while
                // preference "I65" is on (default true).
                ArrayMap<Long, ArrayMap<String, BigDecimal>> balances = "T2".equals(category) && BaseActivity.getDefaultPrefs().getBoolean("I65",true) ? loadBalances() : null;
                while (vc.moveToNext()) {
                    int folder = vc.getInt(vc.getColumnIndex("C17"));
                    int lkOut = vc.getInt(vc.getColumnIndex("C24"));
                    long zId = vc.getLong(vc.getColumnIndex("id"));
                    String zCode = vc.getString(vc.getColumnIndex("C8"));
                    int zSort = vc.getInt(vc.getColumnIndex("C20"));
                    int imgId = R.drawable.catalog_element;
                    // Folders and plain elements get different images, and each has a separate
                    // variant when C24 is 1.
                    if (folder == 1) {
                        imgId = lkOut == 1 ? R.drawable.catalog_folder_del : R.drawable.catalog_folder;
                    } else if (lkOut == 1) {
                        imgId = R.drawable.catalog_element_del;
                    }
                    // getColumnIndex returns -1 when the query has no L43 column. When the key is
                    // present and maps to an enabled entry in the category's lookup, that entry's
                    // getCount() value replaces the default image.
                    if (vc.getColumnIndex("L43") > -1) {
                        String icnNam = vc.getString(vc.getColumnIndex("L43"));
                        Countable iconSet = null;
                        // A null or empty key, or the AccountKind key, keeps the default image.
                        if (icnNam != null && !"".equals(icnNam) && !CategoryIcon.AccountKind.getKey().equals(icnNam)) {
                            if ("T2".equals(category)) {
                                iconSet = AccountGroup.fromKey(icnNam);
                            } else if ("T6".equals(category)) {
                                iconSet = CategoryIcon.fromKey(icnNam);
                            } else if ("T26".equals(category)) {
                                iconSet = DateLookup.fromKey(icnNam);
                            }
                            if (iconSet != null && iconSet.isEnabled()) {
                                imgId = iconSet.getCount();
                            }
                        }
                    }
                    String balanceClon = handler.describeTitle(dialog.getActivity(), vc);
                    if ("T2".equals(category) && balances != null) {
                        // We need to add balances.
                        ArrayMap<String, BigDecimal> rec = balances.get(Long.valueOf(zId));
                        if (rec != null) {
                            // So, we need to add this description.
                            String balanceCoda = "";
                            // Entries are joined with ", ", and each amount is followed by its
                            // trimmed currency key, so two currencies give "amount1 key1, amount2
                            // key2".
                            for (int idx = 0; idx < rec.size(); idx++) {
                                if (!"".equals(balanceCoda)) {
                                    balanceCoda += ", ";
                                }
                                balanceCoda += MoneyFormat.formatMoneyAmount(rec.valueAt(idx)) + " " + rec.keyAt(idx).trim();
                            }
                            balanceClon += ". " + dialog.getActivity().getString(R.string.balance_lbl) + " " + balanceCoda;
                        }
                    }
                    // The label, the visibility and the subtitle come from the handler. The folder
                    // and C24 flags become booleans by comparing them with 1.
                    RecordInfo info = new RecordInfo(zId, imgId, handler.adjustLabel(zCode, vc)
                                    , folder == 1, lkOut == 1, zSort, handler.isRowVisible(vc)
                            , zCode, balanceClon
                            , handler.describeSubtitle(dialog.getActivity(), vc), -1, 0L, null);
                    items.add(info);
                }
            }
        } finally {
            if (vc != null) {
                vc.close();
            }
        }
        // ViewSwitcher child 1 is shown when there are no rows and child 0 otherwise. The
        // displayed child is checked first so that repeated reloads do not flip the view again.
        // Below the root, the up row alone keeps the list from being empty.
        if(items.size() == 0) {
            ViewSwitcher vsw = dialog.dialogView.findViewById(R.id.switcher);
            if(vsw.getDisplayedChild() == 0) {
                vsw.showNext();
            }
        } else {
            ViewSwitcher vsw = dialog.dialogView.findViewById(R.id.switcher);
            if(vsw.getDisplayedChild() == 1) {
                vsw.showPrevious();
            }
        }
    }


    /**
     * A value of 2 or 3 gives a grid with that many columns; any other value, including the
     * default 1, gives a vertical list.
     */
    public void applyColumnCount(int col) {
        if (2 == col) {
            recyclerView.setLayoutManager(new GridLayoutManager(dialog.getActivity(), 2));
        } else if (3 == col) {
            recyclerView.setLayoutManager(new GridLayoutManager(dialog.getActivity(), 3));
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(dialog.getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    @Override
    public void onStartDrag(final RecyclerView.ViewHolder vh) {
        touchHelper.startDrag(vh);
    }

    /**
     * A positive id selects that record and leaves the dialog open. The up row (id 0) acts only in
     * multi-select mode: it pops the current folder and its parent and reports the parent, which
     * is the folder "..." would open. With a stack of 7 on top of 3 on top of the root, it selects
     * 3. If the first pop empties the stack, it reports id 0 with null texts.
     */
    public void onItemClick(View view, CatalogItemHolder item) {
        long itemId = item.itemId;
        if (itemId > 0) {
            dialog.performHaptic(view);
            listener.onSelected(dialog,itemId, item.sequenceText, item.hintText);
        } else if(itemId == 0) {
            if(navigationStack.size() > 0) {
                // The "..." entry. Pop the two concerned records from the stack. The current element
                // and the current parent, which will be the grand-grandthing.
                if(dialog.isMultiSelect()){
                    RecordInfo recc = navigationStack.pop();
                    if(navigationStack.size() > 0){
                        recc = navigationStack.pop();
                        dialog.performHaptic(view);
                        listener.onSelected(dialog, recc.id, recc.description, recc.iconName);
                    }else{
                        dialog.performHaptic(view);
                        listener.onSelected(dialog, 0L, null, null);
                    }
                }
            }
        }
    }

    /**
     * This returns the id of the top entry, the folder being shown.
     */
    public Long currentParentId() {
        return navigationStack.peek().id;
    }

    /**
     * Rows whose hidden flag was copied into canDeepCopy act as folders: the matching record is
     * pushed and its children are loaded. For the up row, the stack pops twice and pushes the
     * second entry back, so a stack of 7 on top of 3 on top of the root becomes 3 on top of the
     * root. Any other row is reported to the listener and closes the dialog.
     */
    public void onItemSelected(View view, CatalogItemHolder item) {
        dialog.performHaptic(view);
        if(Boolean.TRUE.equals(item.canDeepCopy)) {
            RecordInfo link = null;
            if (item.itemId != 0) {
                // We now have to lookup the object in the list and then remove all items to allow
                // the new list to be displayed. We have to do this due to the structure of the
                // navigation stack.
                for (RecordInfo rec : items) {
                    if (rec.id == item.itemId) {
                        link = rec;
                        break;
                    }
                }
            } else {
                // This is the "up" entry: pop the current level and its parent.
                navigationStack.pop();
                link = navigationStack.pop();
            }
            items.clear();
            navigationStack.push(link);
            reloadItems();
            notifyDataChanged();
        } else {
            dialog.performHaptic(view);
            listener.onSelected(dialog,item.itemId, item.sequenceText, item.hintText);
            dialog.dismiss();
        }
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Queries account changes from the start of the current month up to now and groups them as
     * account id to currency key to amount, converting from cents. An empty map is returned when
     * the cursor is null. If two rows have the same account and currency, the later row overwrites
     * the earlier one.
     */
    protected ArrayMap<Long, ArrayMap<String, BigDecimal>> loadBalances() {
        // Group the queried amounts by account and currency.
        long endTime = System.currentTimeMillis();
        long startTime = AppUtils.startOfMonth(endTime);
        String xlst = ReportQueries.buildAccountDelta(Long.valueOf(startTime), Long.valueOf(endTime));
        Cursor vc = HandyApplication.getDatabase().getReadableDatabase().rawQuery(xlst, new String[0]);
        ArrayMap<Long, ArrayMap<String, BigDecimal>> groups = new ArrayMap<>();
        if (vc != null) {
            if (vc.getCount() > 0) {
                while (vc.moveToNext()) {
                    long valAmt = vc.getLong(vc.getColumnIndex("L10"));
                    long accId = vc.getLong(vc.getColumnIndex("C75"));
                    ArrayMap<String, BigDecimal> entries = groups.get(Long.valueOf(accId));
                    if (entries == null) {
                        entries = new ArrayMap<>();
                        groups.put(accId, entries);
                    }
                    entries.put((vc.getString(vc.getColumnIndex("C47"))), MoneyFormat.fromCents(Long.valueOf(valAmt)));
                }
            }
            vc.close();
        }
        return groups;
    }



    /**
     * onSelected receives the chosen id together with the description and icon name stored for
     * that row; onReset is the other method of the contract.
     */
    public interface SelectionListener {
        void onSelected(SelectionDialog dlg, Long zId, String zSequence, String zHint);

        void onReset();
    }


}
