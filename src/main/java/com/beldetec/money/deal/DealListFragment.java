/*
 * Lists records of the "T9" type in a date-bounded, filterable list and keeps per-section totals
 * for a sliding summary panel. onCreateView sets the type code and seeds the argument bundle, and
 * getTypeTitle turns that bundle's filter values into the list's SQL query. renderItem adds each
 * listed row into ten sorted from/to maps; isTrashLearned empties them and setupPanel shows them
 * as five tables. The row popup gets a conversion submenu, and handleAction answers its two
 * entries by opening TransactionFragment with a prepared MoneyRecord.
 */
package com.beldetec.money.deal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionListFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.SlidingUpPanel;

import java.math.BigDecimal;
import java.util.TreeMap;

public class DealListFragment extends TransactionListFragment implements View.OnClickListener {


    /**
     * Starts with an empty argument bundle so getTypeTitle, onCreateView and onHiddenChanged can
     * read and write getArguments() without a null check.
     */
    public DealListFragment() {
        setArguments(new Bundle());
    }

    @Override
    protected void showFilter() {

        DealFilterDialog.newInstance(this).show(getMainActivity().getSupportFragmentManager(), DealFilterDialog.class.getName());

    }

    /**
     * Running totals for the summary panel as five from/to pairs, one pair per panel table; each
     * TreeMap keeps its String keys sorted and maps them to an ArrayMap of BigDecimal sums.
     * renderItem fills them, isTrashLearned empties them and setupPanel reads them.
     */
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> typeFrom = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> typeTo = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> partyFrom = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> partyTo = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> accountFrom = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> accountTo = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> projectFrom = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> projectTo = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> personFrom = new TreeMap<>();
    private final TreeMap<String, android.support.v4.util.ArrayMap<String, BigDecimal>> personTo = new TreeMap<>();

    @Override
    public void isTrashLearned() {

        // Empties every total map so the next renderItem pass starts from zero instead of adding
        // onto the previous list's sums.
        typeFrom.clear();
        typeTo.clear();

        partyFrom.clear();
        partyTo.clear();

        accountFrom.clear();
        accountTo.clear();

        projectFrom.clear();
        projectTo.clear();

        personFrom.clear();
        personTo.clear();

    }

    @Override
    public void prepareMenu(Menu popupMenu) {

        // Both entries go into one submenu, and their ids are the ones handleAction checks.
        Menu subMenu = popupMenu.addSubMenu(getString(R.string.popup_conversion));

        subMenu.add(0, R.id.popup_copy_as_transaction, 0, getString(R.string.popup_copy_as_transaction));
        subMenu.add(0, R.id.popup_convert_to_transaction, 0, getString(R.string.popup_convert_to_transaction));

    }

    /**
     * Shows the five from/to pairs in the five details_data tables, in the same order renderItem
     * fills them; the table count matches getSectionCount.
     */
    @Override
    public void setupPanel(SlidingUpPanel panel) {

        //------------------------------------------------------------

        fillPanelTable(panel, R.id.details_data, typeFrom, typeTo, true, getString(R.string.type_hint), null);
        fillPanelTable(panel, R.id.details_data_2, partyFrom, partyTo, true, getString(R.string.party_hint), null);
        fillPanelTable(panel, R.id.details_data_3, accountFrom, accountTo, true, getString(R.string.account_hint), null);
        fillPanelTable(panel, R.id.details_data_4, projectFrom, projectTo, true, getString(R.string.project_hint), null);
        fillPanelTable(panel, R.id.details_data_5, personFrom, personTo, true, getString(R.string.person_hint), null);

    }

    @Override
    public boolean handleAction(int id, final long paySum, String text) {

        // Copy: the number passed as paySum goes into record.id, and the record is marked synced
        // before TransactionFragment opens with it.
        if (id == R.id.popup_copy_as_transaction) {

            MoneyRecord record = new MoneyRecord();
            record.id = paySum;
            record.isSynced = true;
            record.guid = "T9";

            getMainActivity().openFragment(TransactionFragment.class, true, record);

            return true;

        }

        // Convert: paySum goes into record.created instead, and isSynced keeps its default, so
        // TransactionFragment receives a differently filled record than for copy.
        if (id == R.id.popup_convert_to_transaction) {

            MoneyRecord record = new MoneyRecord();
            record.created = paySum;
            record.guid = "T9";

            getMainActivity().openFragment(TransactionFragment.class, true, record);

            return true;

        }

        // Any other id is left to the caller.
        return false;

    }

    @Override
    public int getSectionCount() {
        return 5;
    }

    @Override
    public String getTypeTitle(String link) {

        // Missing dates fall back to getStartMillis and getEndMillis. Missing party, account and
        // project default to 0, which turns their filters off, and a missing direction defaults to
        // the ANY code, which turns the direction filter off.
        Bundle date = getArguments();

        long start = date.getLong("B5", getStartMillis());
        long end = date.getLong("B6", getEndMillis());

        long party = date.getLong("B8", 0);
        long account = date.getLong("B14", 0);
        long project = date.getLong("B31", 0);
        String direction = date.getString("B7", TransactionDirection.ANY.getCode());

        StringBuilder sql = new StringBuilder();

        // DISTINCT matters because the join to w can give several rows for one x row; since no w
        // column is selected, those copies collapse to one.
        sql.append("SELECT DISTINCT x.* ");

        sql.append(",sd.").append("L43").append(" AS ").append("M9");
        sql.append(",b.").append("C8").append(" AS ").append("C47");
        sql.append(",fm.").append("C8").append(" AS ").append("M7");
        sql.append(",c.").append("C8").append(" AS ").append("C87");

        sql.append(",e.").append("C8").append(" AS ").append("C27");

        sql.append(",e.").append("L43").append(" AS ").append("M5");


        sql.append(",d.").append("C8").append(" AS ").append("C76");
        sql.append(",r.").append("C8").append(" AS ").append("C45");

        // The main table is whatever getTypeCode() returns, which onCreateView sets.
        sql.append(" FROM ").append(getTypeCode()).append(" x ");

        sql.append(" LEFT JOIN ").append("T4").append(" b ON x.").append("C46").append(" = b.").append("id");
        sql.append(" LEFT JOIN ").append("T8").append(" c ON x.").append("C83").append(" = c.").append("id");
        sql.append(" LEFT JOIN ").append("T6").append(" e ON x.").append("C26").append(" = e.").append("id");
        sql.append(" LEFT JOIN ").append("T2").append(" d ON x.").append("C75").append(" = d.").append("id");
        sql.append(" LEFT JOIN ").append("T24").append(" r ON x.").append("C42").append(" = r.").append("id");

        sql.append(" LEFT JOIN ").append("T32").append(" fm ON x.").append("L71").append(" = fm.").append("id");
        sql.append(" LEFT JOIN ").append("T26").append(" sd ON x.").append("L36").append(" = sd.").append("L36");

        // w is joined back to x through its C1 column; the filters below read w's columns when
        // x.L77 is '1'.
        sql.append(" LEFT JOIN ").append("T37").append(" w ON w.").append("C1").append(" = x.").append("id");

        if (link != null) {
            // link is inserted as the WHERE condition as given, and every later filter is chained
            // onto it with AND.
            sql.append(" WHERE ").append(link);
        }

        sql.append(" AND x.").append("C96").append(" >= '").append(start).append("' AND x.").append("C96").append(" <= '").append(end).append("' ");

        //------------------------------------------------------------------------------------------

        if (account > 0) {

            // Each of the four filters below follows one pattern: a row whose L77 is not '1' or is
            // NULL is matched on its own column, and a row with L77 = '1' is matched on the joined
            // w column. Example: account 7 keeps x rows with C75 = '7' and L77 NULL, plus x rows
            // with L77 = '1' that have a w row whose C75 is '7'.
            sql.append(" AND ((x.").append("C75").append(" = '").append(account).append("' AND (x.").append("L77").append(" != '1' OR x.").append("L77").append(" IS NULL)) OR (x.").append("L77").append(" = '1' AND w.").append("C75").append(" = '").append(account).append("')) ");

        }

        if (project > 0) {

            sql.append(" AND ((x.").append("C83").append(" = '").append(project).append("' AND (x.").append("L77").append(" != '1' OR x.").append("L77").append(" IS NULL)) OR (x.").append("L77").append(" = '1' AND w.").append("C83").append(" = '").append(project).append("')) ");

        }

        if (party > 0)

            sql.append(" AND ((x.").append("C46").append(" = '").append(party).append("' AND (x.").append("L77").append(" != '1' OR x.").append("L77").append(" IS NULL)) OR (x.").append("L77").append(" = '1' AND w.").append("C46").append(" = '").append(party).append("')) ");

        // Any code other than ANY is matched the same way as the id filters above.
        if (!TransactionDirection.ANY.getCode().equals(direction)) {

            sql.append(" AND ((x.");
            sql.append("C74").append(" = '").append(direction).append("' AND (x.").append("L77").append(" != '1' OR x.").append("L77").append(" IS NULL)) OR (x.").append("L77").append(" = '1' AND w.").append("C74").append(" = '").append(direction).append("')) ");

        }

        // Ascending by C96 when isGuideEnabled() is true, descending otherwise.
        sql.append(" ORDER BY ").append("C96").append(isGuideEnabled() ? "" : " DESC");

        return sql.toString();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTypeCode("T9");

        View view = inflater.inflate(R.layout.fragment_document_list, container, false);

        setupView(view, DealFragment.class);

        // Resets the direction filter to ANY each time the view is created; applySavedSelection
        // runs afterwards on the same bundle.
        getArguments().putString("B7", TransactionDirection.ANY.getCode());

        applySavedSelection(getArguments());

        return view;

    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);

        if (!hidden) {
            // The stored selection is reapplied each time the fragment is shown again, not when it
            // is hidden.
            applySavedSelection(getArguments());
        }

    }

    @Override
    public String getAppName() {

        return getString(R.string.main_menu_deal);

    }

    @Override
    public void renderItem(DocumentRowReader cursor) {

        // Аккумулирует итоговые суммы из одной строки списка
        accumulateTransactionTotals(cursor, typeFrom, typeTo, partyFrom, partyTo, accountFrom, accountTo, projectFrom, projectTo, personFrom, personTo);

    }

    @Override
    public int getPosition() {

        return R.string.main_menu_deal;

    }

    @Override
    public String getItemTitle(DocumentRowReader cursor) {
        return describeTransaction(cursor);
    }

    @Override
    public int getItemIconRes(DocumentRowReader cursor) {
        return dealIndicatorIcon(cursor);
    }

    @Override
    public String getItemSubtitle(DocumentRowReader cursor) {
        return describeNotes(cursor);
    }

    @Override
    public void onClick(View v) {
    }

}
