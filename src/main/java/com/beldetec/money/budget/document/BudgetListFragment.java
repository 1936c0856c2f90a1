/*
 * Lists budget documents on top of the shared transaction list. onCreateView sets type code T15
 * and the layout, getTypeTitle builds the SQL that loads the rows, and getItemTitle and
 * getItemSubtitle turn each cursor row into text. The date range and currency filter are kept in
 * this fragment's own argument bundle under B5, B6 and B8; FilterDialog writes them and
 * getTypeTitle reads them, with a default window from one year back to the end of next month. The
 * budget-progress menu entry and showListForId both open BudgetProgressFragment for the chosen id.
 */
package com.beldetec.money.budget.document;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.R;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionListFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.SlidingUpPanel;

import java.util.Date;

public class BudgetListFragment extends TransactionListFragment implements View.OnClickListener {

    /**
     * Starts with an empty argument bundle, so getArguments() is not null when getTypeTitle and
     * FilterDialog read and write filter keys.
     */
    public BudgetListFragment() {
        setArguments(new Bundle());
    }

    /**
     * Only the id is passed, inside a fresh MoneyRecord, through the main activity's fragment
     * replacement.
     */
    private void openDetails(long id) {
        MoneyRecord copy = new MoneyRecord();
        copy.id = id;
        getMainActivity().replaceFragmentWithListener(BudgetProgressFragment.class, true, copy);
    }

    @Override
    protected long getStartMillis() {
        // Default lower bound when B5 is absent: the first day of the current month one year
        // earlier, e.g. a run in any day of month M gives the start of M a year before.
        return AppUtils.startOfMonth(AppUtils.addYears(new Date(), -1).getTime());
    }

    /**
     * Default upper bound when B6 is absent, reaching past the current month to the end of the
     * next one.
     */
    @Override
    protected long getEndMillis() {
        // One month is added before endOfMonth is applied, and the result is moved to the end
        // of that day.
        return AppUtils.endOfDay(AppUtils.endOfMonth(AppUtils.addMonths(new Date(), 1).getTime()));
    }

    @Override
    protected void showFilter() {
        // The dialog receives this fragment as listener and writes its choices back into this
        // fragment's arguments.
        FilterDialog.newInstance(this).show(getMainActivity().getSupportFragmentManager(), FilterDialog.class.getName());
    }

    @Override
    public void isTrashLearned() {

    }

    @Override
    public void prepareMenu(Menu menu) {
        // Adds the one extra popup entry that handleAction consumes.
        menu.add(0, R.id.popup_budget_progress, 0, getString(R.string.popup_budget_progress));
    }

    @Override
    public void setupPanel(SlidingUpPanel panel) {

    }

    @Override
    public boolean handleAction(int itemId, long id, String name) {
        // Only the budget-progress item is handled here; any other id returns false.
        switch (itemId) {
            case R.id.popup_budget_progress:
                openDetails(id);
                return true;
        }

        return false;
    }

    @Override
    public int getSectionCount() {
        return 0;
    }

    @Override
    public void showListForId(Long id) {
        // A list id opens that budget's progress screen instead of a nested list.
        openDetails(id);
    }

    @Override
    public String getTypeTitle(String condition) {
        // Stored filter values take priority over the defaults; a missing B8 reads as 0, meaning
        // no currency condition is added.
        Bundle args = getArguments();
        long startDate = args.getLong("B5", getStartMillis());
        long endDate = args.getLong("B6", getEndMillis());
        long currencyId = args.getLong("B8", 0);

        // Selects all document columns plus four joined names under the aliases M9, C47, C45 and
        // C76; getItemTitle reads C47 and getItemSubtitle reads C45 and C76.
        StringBuilder query = new StringBuilder("SELECT x.* ");
        query.append(",sd.").append("L43").append(" AS ").append("M9");
        query.append(",b.").append("C8").append(" AS ").append("C47");
        query.append(",e.").append("C8").append(" AS ").append("C45");
        query.append(",ac.").append("C8").append(" AS ").append("C76");
        query.append(" FROM ").append(getTypeCode()).append(" x ");
        // LEFT JOINs keep a budget row even when its linked row is absent, leaving the alias
        // columns null, which the row text methods check for.
        query.append(" LEFT JOIN ").append("T4").append(" b ON x.").append("C46").append(" = b.").append("id");
        query.append(" LEFT JOIN ").append("T24").append(" e ON x.").append("C42").append(" = e.").append("id");
        query.append(" LEFT JOIN ").append("T2").append(" ac ON x.").append("C75").append(" = ac.").append("id");
        query.append(" LEFT JOIN ").append("T26").append(" sd ON x.").append("L36").append(" = sd.").append("L36");
        if (condition != null) {
            query.append(" WHERE ").append(condition);
        }

        // Budgets whose period overlaps the selected range
        query.append(" AND x.").append("C98").append(" >= '").append(startDate).append("' ")
                .append("AND x.").append("C96").append(" <= '").append(endDate).append("' ");

        // Example of the range test above: with startDate S and endDate E, a row passes when its
        // C98 is at least S and its C96 at most E; a positive currency id further restricts x.C46,
        // the column joined to T4.
        if (currencyId > 0) {
            query.append(" AND x.").append("C46").append(" = '").append(currencyId).append("' ");
        }

        // Rows are ordered by C96 ascending when the guide is enabled and descending otherwise.
        query.append(" ORDER BY ").append("C96").append(isGuideEnabled() ? "" : " DESC");

        return query.toString();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the table name that getTypeCode() puts in the query's FROM clause, before the view
        // is set up with BudgetDocumentFragment as the row editor.
        setTypeCode("T15");
        View view = inflater.inflate(R.layout.fragment_document_list, container, false);
        setupView(view, BudgetDocumentFragment.class);
        return view;
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_budget);
    }

    @Override
    public void renderItem(DocumentRowReader rowReader) {

    }

    @Override
    public int getPosition() {
        // The menu string id doubles as this screen's position value.
        return R.string.main_menu_budget;
    }

    @Override
    public String getItemTitle(DocumentRowReader rowReader) {
        // Title is built as L23, ". ", the formatted L10, then C47; e.g. L23 "Food", L10 "150",
        // C47 "abc" gives "Food. " plus the formatted 150 plus " abc". A blank L23 drops its part
        // and a null C47 leaves the amount alone.
        String amount = rowReader.cursor.getString(rowReader.cursor.getColumnIndex("L10"));
        String money = rowReader.cursor.getString(rowReader.cursor.getColumnIndex("C47"));
        String category = rowReader.cursor.getString(rowReader.cursor.getColumnIndex("L23"));

        StringBuilder sb = new StringBuilder();

        if (category != null && !"".equals(category.trim())) {
            sb.append(category).append(". ");
        }

        sb.append(MoneyFormat.formatMoneyText(amount));
        if (money != null) {
            sb.append(" ").append(money);
        }

        return sb.toString();
    }

    @Override
    public int getItemIconRes(DocumentRowReader rowReader) {
        return R.drawable.doc_indicator_budget;
    }

    @Override
    public String getItemSubtitle(DocumentRowReader rowReader) {
        // Subtitle is the C96 to C98 date range, then C45 and C76 each after ". " only when
        // non-blank; e.g. with only C76 set it reads "from - to. C76".
        long date = rowReader.cursor.getLong(rowReader.cursor.getColumnIndex("C96"));
        long endDate = rowReader.cursor.getLong(rowReader.cursor.getColumnIndex("C98"));
        String category = rowReader.cursor.getString(rowReader.cursor.getColumnIndex("C45"));
        String person = rowReader.cursor.getString(rowReader.cursor.getColumnIndex("C76"));

        StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(new Date(date))).append(" - ").append(dateFormat.format(new Date(endDate)));
        if (category != null && !"".equals(category.trim())) {
            sb.append(". ").append(category);
        }
        if (person != null && !"".equals(person.trim())) {
            sb.append(". ").append(person);
        }

        return sb.toString();
    }
}
