/*
 * Lists records from table "T14" and adds up totals for them in a sliding panel. getTypeTitle
 * builds the SQL for the list from the arguments Bundle: a date range plus optional party,
 * category, account and direction filters. Each row gets its title, subtitle and icon from
 * inherited helpers. renderItem feeds every row into six pairs of sorted total maps, setupPanel
 * lays each pair out as one panel table, and isTrashLearned empties all twelve maps. handleAction
 * turns the copy and convert menu actions into a MoneyRecord that opens another screen.
 */
package com.beldetec.money.document.list;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionListFragment;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.SlidingUpPanel;

import java.math.BigDecimal;
import java.util.TreeMap;

public class OtherFormatter extends TransactionListFragment implements View.OnClickListener {

    /**
     * Each grouping has a Main and an Alt map, keyed by a String label. TreeMap keeps the labels
     * sorted, so the panel tables come out in key order. Each inner ArrayMap holds one BigDecimal
     * amount per String key.
     */
    private final TreeMap<String, ArrayMap<String, BigDecimal>> typeMain = new TreeMap<String, ArrayMap<String, BigDecimal>>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> typeAlt = new TreeMap<>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> categoryMain = new TreeMap<>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> categoryAlt = new TreeMap<>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> accountMain = new TreeMap<>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> accountAlt = new TreeMap<>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> projectMain = new TreeMap<String, ArrayMap<String, BigDecimal>>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> projectAlt = new TreeMap<>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> partyMain = new TreeMap<>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> partyAlt = new TreeMap<>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> personMain = new TreeMap<String, ArrayMap<String, BigDecimal>>();
    private final TreeMap<String, ArrayMap<String, BigDecimal>> personAlt = new TreeMap<>();


    public OtherFormatter() {
        // Gives the fragment an empty Bundle up front, so getTypeTitle and onCreateView can call
        // getArguments() without a null check.
        setArguments(new Bundle());
    }

    /**
     * Title, icon and subtitle all come from inherited helpers given the same row reader.
     */
    @Override
    public String getItemTitle(DocumentRowReader r) {
        return describeAmount(r);
    }

    @Override
    public int getItemIconRes(DocumentRowReader r) {
        return splitIndicatorIcon(r);
    }

    @Override
    public String getItemSubtitle(DocumentRowReader r) {
        return describeFullEntry(r);
    }

    @Override
    protected void showFilter() {
        // The dialog is built with this fragment and shown with its class name as the tag.
        SplitFilterDialog.newInstance(this).show(getMainActivity().getSupportFragmentManager(), SplitFilterDialog.class.getName());
    }

    @Override
    public void isTrashLearned() {
        // Both maps of every pair are cleared here. A map that is filled in renderItem but not
        // cleared here would keep adding to its old totals.
        typeAlt.clear();
        typeMain.clear();
        categoryAlt.clear();
        categoryMain.clear();
        accountAlt.clear();
        accountMain.clear();
        projectAlt.clear();
        projectMain.clear();
        partyAlt.clear();
        partyMain.clear();
        personAlt.clear();
        personMain.clear();
    }

    @Override
    public void renderItem(DocumentRowReader r) {
        // accumulateSplitTotals takes its arguments by position. Swapping two maps, for example
        // party and project, would put totals into the wrong panel table.
        accumulateSplitTotals(r, typeMain, typeAlt, categoryMain, categoryAlt, accountMain, accountAlt, partyMain,
                partyAlt, projectMain, projectAlt, personMain, personAlt);
    }

    @Override
    public void prepareMenu(Menu menu) {
        // All five items go in one submenu. Their ids match the branches in handleAction, which
        // returns false for any id it has no branch for.
        Menu conversion = menu.addSubMenu(getString(R.string.popup_conversion));
        conversion.add(0, R.id.popup_copy_as_deal, 0, getString(R.string.popup_copy_as_deal));
        conversion.add(0, R.id.popup_convert_to_transfer, 0, getString(R.string.popup_convert_to_transfer));
        conversion.add(0, R.id.popup_convert_to_exchange, 0, getString(R.string.popup_convert_to_exchange));
        conversion.add(0, R.id.popup_convert_to_deal, 0, getString(R.string.popup_convert_to_deal));
        conversion.add(0, R.id.popup_convert_to_purchase, 0, getString(R.string.popup_convert_to_purchase));
    }

    @Override
    public void setupPanel(SlidingUpPanel panel) {
        // There are six calls, one per panel view id, and getSectionCount also returns 6. The
        // fifth argument is true in every call, and the last is null in every call.
        fillPanelTable(panel, R.id.details_data, typeMain, typeAlt, true, getString(R.string.type_hint), null);
        fillPanelTable(panel, R.id.details_data_2, categoryMain, categoryAlt, true, getString(R.string.category_hint), null);
        fillPanelTable(panel, R.id.details_data_3, accountMain, accountAlt, true, getString(R.string.account_hint), null);
        fillPanelTable(panel, R.id.details_data_4, partyMain, partyAlt, true, getString(R.string.party_hint), null);
        fillPanelTable(panel, R.id.details_data_5, projectMain, projectAlt, true, getString(R.string.project_hint), null);
        fillPanelTable(panel, R.id.details_data_6, personMain, personAlt, true, getString(R.string.person_hint), null);
    }

    @Override
    public boolean handleAction(int action, final long id, String currencyId) {
        // Copying sets isSynced with the id. The convert branches below set created only. Every branch tags the source as "T14", the same code onCreateView passes to
        // setTypeCode.
        if (action == R.id.popup_copy_as_deal) {
            final MoneyRecord r = new MoneyRecord();
            r.id = id;
            r.isSynced = true;
            r.guid = "T14";
            getMainActivity().openFragment(DealFragment.class, true, r);
            return true;
        }
        if (action == R.id.popup_convert_to_transfer) {
            final MoneyRecord r = new MoneyRecord();
            r.created = id;
            r.guid = "T14";
            getMainActivity().openFragment(TransferFragment.class, true, r);
            return true;
        }
        if (action == R.id.popup_convert_to_deal) {
            final MoneyRecord r = new MoneyRecord();
            r.created = id;
            r.guid = "T14";
            getMainActivity().openFragment(DealFragment.class, true, r);
            return true;
        }
        if (action == R.id.popup_convert_to_exchange) {
            final MoneyRecord r = new MoneyRecord();
            r.created = id;
            r.guid = "T14";
            getMainActivity().openFragment(ExchangeFragment.class, true, r);
            return true;
        }
        if (action == R.id.popup_convert_to_purchase) {
            final MoneyRecord r = new MoneyRecord();
            r.created = id;
            r.guid = "T14";
            getMainActivity().openFragment(PurchaseFragment.class, true, r);
            return true;
        }
        // Any other action id falls through here, and false tells the caller that this action was
        // not handled.
        return false;
    }

    @Override
    public int getSectionCount() {
        return 6;
    }

    @Override
    public String getTypeTitle(String where) {
        // A missing key falls back to a default. B5 and B6 use the fragment's start and end
        // millis. B8, B14 and B12 use 0, and only a value above 0 adds a clause. B7 uses the ANY
        // code, which adds no clause. Example: with only B14 = 42 set, just the date and party
        // clauses are added.
        final Bundle b = getArguments();
        final long startLong = b.getLong("B5", getStartMillis());
        final long endLong = b.getLong("B6", getEndMillis());
        final long accountId = b.getLong("B8", 0);
        final long partyId = b.getLong("B14", 0);
        final long categoryId = b.getLong("B12", 0);
        final String typeCode = b.getString("B7", TransactionDirection.ANY.getCode());

        // w is joined but none of its columns are selected. A row of x that matches several rows
        // of w therefore yields identical result rows, and DISTINCT folds them into one.
        StringBuilder sb = new StringBuilder("SELECT DISTINCT x.* ");
        sb.append(",sd.").append("L43").append(" AS ").append("M9");
        sb.append(",b.").append("C8").append(" AS ").append("C47");
        sb.append(",fm.").append("C8").append(" AS ").append("M7");
        sb.append(",d.").append("C8").append(" AS ").append("C76");
        sb.append(",c.").append("C8").append(" AS ").append("C87");
        sb.append(",e.").append("C8").append(" AS ").append("C27");
        sb.append(",e.").append("L43").append(" AS ").append("M5");
        sb.append(",q.").append("C8").append(" AS ").append("L53");
        sb.append(",p.").append("C8").append(" AS ").append("L51");
        // These three columns and the three joins further down check the same flag, so k, l and m
        // are selected only when they are also joined.
        if (isSmartGridEnabled()) {
            sb.append(",k.").append("C8").append(" AS ").append("C28");
            sb.append(",l.").append("C8").append(" AS ").append("C29");
            sb.append(",m.").append("C8").append(" AS ").append("C30");
        }
        sb.append(",r.").append("C8").append(" AS ").append("C45");
        sb.append(" FROM ").append(getTypeCode()).append(" x ");
        //account
        sb.append(" LEFT JOIN ").append("T4").append(" b ON x.").append("C46").append(" = b.").append("id");
        sb.append(" LEFT JOIN ").append("T8").append(" c ON x.").append("C83").append(" = c.").append("id");
        sb.append(" LEFT JOIN ").append("T32").append(" fm ON x.").append("L71").append(" = fm.").append("id");
        sb.append(" LEFT JOIN ").append("T2").append(" d ON x.").append("C75").append(" = d.").append("id");
        //category
        sb.append(" LEFT JOIN ").append("T6").append(" e ON x.").append("C26").append(" = e.").append("id");
        // sd is matched on the shared column L36, not on an id.
        sb.append(" LEFT JOIN ").append("T26").append(" sd ON x.").append("L36").append(" = sd.").append("L36");
        if (isSmartGridEnabled()) {
            // Each of k, l and m follows C19 from the category before it, reaching up to three
            // levels above e.
            sb.append(" LEFT JOIN ").append("T6").append(" k ON e.").append("C19").append(" = k.").append("id");
            sb.append(" LEFT JOIN ").append("T6").append(" l ON k.").append("C19").append(" = l.").append("id");
            sb.append(" LEFT JOIN ").append("T6").append(" m ON l.").append("C19").append(" = m.").append("id");
        }
        //mirror category
        sb.append(" LEFT JOIN ").append("T6").append(" q ON x.").append("L52").append(" = q.").append("id");
        //mirror account
        sb.append(" LEFT JOIN ").append("T4").append(" p ON x.").append("L50").append(" = p.").append("id");
        sb.append(" LEFT JOIN ").append("T24").append(" r ON x.").append("C42").append(" = r.").append("id");
        // w points back to x through its own C1 column. Only the filter clauses below read from
        // it.
        sb.append(" LEFT JOIN ").append("T36").append(" w ON w.").append("C1").append(" = x.").append("id");

        sb.append(" WHERE ");
        // The caller's condition goes right after WHERE. The date clause that follows starts with
        // AND, so it is joined onto that condition.
        if (where != null) {
            sb.append(where);
        }
        // Both bounds are inclusive and written as quoted values. For example, start 1000 and end
        // 2000 give C96 >= '1000' AND C96 <= '2000'.
        sb.append(" AND x.").append("C96").append(" >= '").append(startLong).append("' AND x.").append("C96").append(" <= '").append(endLong).append("' ");
        // rows with L77 = '1' are matched through their linked rows in w
        if (partyId > 0) {
            // Example with partyId 42: a row with L77 other than '1', or null, passes when x.C75 =
            // '42'. A row with L77 = '1' passes when a linked w row has C75 = '42'.
            sb.append(" AND ((x.").append("C75").append(" = '").append(partyId).append("' AND (x.")
                    .append("L77").append(" != '1' OR x.").append("L77").append(" IS NULL)) OR (x.").append("L77")
                    .append(" = '1' AND w.").append("C75").append(" = '").append(partyId).append("')) ");
        }
        if (categoryId > 0) {
            // loadCategoryIds is called with the chosen id and 3 as given, and idListToSql turns
            // the result into the IN list. The same list checks both x and w.
            final String cIds = idListToSql(loadCategoryIds(categoryId, 3));
            sb.append(" AND ((x.").append("C26").append(" IN ").append(cIds).append(" AND (x.").append("L77")
                    .append(" != '1' OR x.").append("L77").append(" IS NULL)) OR (x.").append("L77")
                    .append(" = '1' AND w.").append("C26").append(" IN ").append(cIds).append(")) ");
        }
        if (accountId > 0) {
            sb.append(" AND ((x.").append("C46").append(" = '").append(accountId).append("' AND (x.")
                    .append("L77").append(" != '1' OR x.").append("L77").append(" IS NULL)) OR (x.").append("L77")
                    .append(" = '1' AND w.").append("C46").append(" = '").append(accountId).append("')) ");
        }
        // onCreateView writes the ANY code into B7, so this clause is skipped unless B7 is changed
        // after that.
        if (!TransactionDirection.ANY.getCode().equals(typeCode)) {
            sb.append(" AND ((x.").append("C74").append(" = '").append(typeCode).append("' AND (x.")
                    .append("L77").append(" != '1' OR x.").append("L77").append(" IS NULL)) OR (x.").append("L77")
                    .append(" = '1' AND w.").append("C74").append(" = '").append(typeCode).append("')) ");
        }
        // The order is ascending when isGuideEnabled is true and descending otherwise.
        sb.append(" ORDER BY ").append("C96").append(isGuideEnabled() ? "" : " DESC");
        return sb.toString();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public int getPosition() {
        return R.string.main_menu_transaction;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the table that getTypeTitle uses in FROM. It runs before setupView, which may already
        // build the list.
        setTypeCode("T14");
        View v = inflater.inflate(R.layout.fragment_document_list, container, false);
        setupView(v, TransactionFragment.class);
        // B7 is reset to ANY each time the view is created, before applySavedSelection reads the
        // arguments. A direction left in the Bundle from earlier is therefore replaced.
        getArguments().putString("B7", TransactionDirection.ANY.getCode());
        applySavedSelection(getArguments());
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The saved selection is applied again from the same arguments each time the fragment
        // becomes visible, not when it is hidden.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            applySavedSelection(getArguments());
        }
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_transaction);
    }

}
