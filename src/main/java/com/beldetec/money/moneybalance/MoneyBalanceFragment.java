/*
 * Builds a money balance report for the period from AppUtils.startOfMonth of a reference time up
 * to that time, shown as a bar chart page and a table page in a two-page ViewPager. reloadData
 * fills the fragment arguments from defaults or from a saved report row. Once both page views have
 * come in through assignView, initViews wires the chart and scroll views and calls isTrashLearned.
 * That method runs the SQL from buildQuery, folds each result row into a tree of BalanceGroup
 * nodes up to four levels deep with per-column sums, feeds bar data sets to the chart and then
 * calls buildTable. The fields columnNames, groups, lastSortKey and ascending hold shared sort
 * state, so header clicks routed through onClick re-sort or reverse the same tree without querying
 * again.
 */
package com.beldetec.money.moneybalance;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.beldetec.money.ActivityHost;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.catalog.account.AccountType;
import com.beldetec.money.report.AbstractReportFragment;
import com.beldetec.money.report.DateBehavior;
import com.beldetec.money.report.IntegerValueFormatter;
import com.beldetec.money.report.SavedReportKind;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.CellTextBuilder;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.SpacerBuilder;
import com.beldetec.money.widget.TabsAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as its own click listener for the sortable table headers and as the chart's selection
 * listener, whose two callbacks do nothing.
 */
public class MoneyBalanceFragment extends AbstractReportFragment implements View.OnClickListener, OnChartValueSelectedListener {

    /**
     * One node of the report tree, either a group level or an account. amounts maps a column key
     * to the summed amount of this node and every row below it. children holds the next level, in
     * the order findOrCreateGroup first met them until a sort runs. entries holds this node's
     * chart bars when it is one of the charted groups.
     */
    private static class BalanceGroup {
        public long id;
        public String name;
        /**
         * Holds the C7, M33, M34 or M35 value of the row that created the node; isTrashLearned
         * turns it into the bar and legend colour with AppUtils.parseColor.
         */
        public String color;
        public ArrayMap<String, Long> amounts = new ArrayMap<>();
        public ArrayList<BalanceGroup> children = new ArrayList<>();
        public ArrayList<BarEntry> entries = new ArrayList<>();

        public BalanceGroup() {
        }

        public BalanceGroup(long id, String name, String color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }
    }

    /**
     * Display suffix for the converted grand total, read from the K7 preference in onCreateView.
     */
    private String currencyCode;
    /**
     * Id read from the K6 preference; rows with any other currency id are converted with
     * convertAmountWithRate before they are added to the grand total.
     */
    private Long baseCurrencyId;
    private BarChart barChart;
    /**
     * Resolved from the theme's editTextColor in initViews and reused for the legend, axes and
     * value labels.
     */
    private int textColor;

    private MoneyBalanceChartFragment chartFragment;
    private MoneyBalanceTableFragment tableFragment;
    private ViewPager pager;

    /**
     * Two dot indicators created in onViewCreated and refreshed on every page change.
     */
    private ArrayList<ImageView> pageDots;

    /**
     * Deepest tree level built by the last load, from 1 to 4, or 0 when the query returned
     * nothing; buildTable derives row shading from it.
     */
    private int maxDepth = 0;
    /**
     * Holds the chart and table pages in page order; setupPager clears it before refilling it.
     */
    private final ArrayList<ActivityHost> pageFragments = new ArrayList<>();

    /**
     * Column keys in the order rows first brought them, which follows the query's ORDER BY on C47.
     */
    private ArrayList<String> columnNames;
    /**
     * Sum of every row's amount per column key, shown in the table's total row.
     */
    private ArrayMap<String, Long> totals;
    private ArrayList<BalanceGroup> groups;
    /**
     * SBFC stands for the name column and any other value is a column key; null makes the next
     * buildTable sort by name ascending.
     */
    private String lastSortKey = null;
    /**
     * True when the current order is ascending; header arrows show down for ascending and up for
     * descending.
     */
    private boolean ascending = true;

    /**
     * fixedHeaderTable and fixedColumnTable hold the name header and node labels, while
     * headerTable and dataTable hold the column headers and amounts; buildTable keeps each pair's
     * widths and heights aligned.
     */
    private TableLayout dataTable;
    private TableLayout headerTable;
    private TableLayout fixedColumnTable;
    private TableLayout fixedHeaderTable;
    private HorizontalScrollView dataScroll;
    private HorizontalScrollView headerScroll;

    /**
     * Set through assignView; initViews does nothing until both are non-null.
     */
    private View firstView;
    private View secondView;

    /**
     * Gives the fragment an empty arguments bundle, so reloadData and isTrashLearned can write to
     * and read from getArguments without a null check.
     */
    public MoneyBalanceFragment() {
        setArguments(new Bundle());
    }

    /**
     * Flips the current order in place instead of sorting again, which buildTable uses when the
     * active sort key is clicked a second time; it reorders the top level and its direct children.
     */
    private void reverseGroups() {
        for (BalanceGroup group : groups) {
            Collections.reverse(group.children);
        }
        Collections.reverse(groups);
    }

    /**
     * Searches one sibling list by id, so the same id under different parents gives separate
     * nodes. On a miss it appends a new node, and the name and color of the first row seen are
     * kept for later rows with that id.
     */
    private BalanceGroup findOrCreateGroup(long id, String name, String color, ArrayList<BalanceGroup> target) {
        BalanceGroup hit = null;
        for (BalanceGroup g : target) {
            if (id == g.id) {
                hit = g;
                break;
            }
        }
        if (hit == null) {
            hit = new BalanceGroup(id, name, color);
            target.add(hit);
        }
        return hit;
    }

    /**
     * Returns one row per C75 and C46 pair with a non-zero net L10, joined to up to three ancestor
     * levels chosen by groupBy. Values are written into the SQL text and the query runs with an
     * empty argument array. Example: a pair whose latest T22 rows before periodStart sum to 500
     * and whose T23 rows in the window net to +120 comes out with L10 620; had the net been -500,
     * the pair would be dropped.
     */
    private String buildQuery(long periodStart, long periodEnd, long filterAccountId, long selectedCurrencyId, String filterAccountType, String groupBy) {
        String accountFilterIn = null;
        // A positive id restricts every branch to the ids from loadAccountIds, turned into an SQL
        // list once and reused in each branch below.
        if (filterAccountId > 0) {
            accountFilterIn = idListToSql(loadAccountIds(filterAccountId, 3));
        }
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ");
        queryBuilder.append("v.").append("C8").append(" AS ").append("C47").append(",");
        queryBuilder.append("v.").append("id").append(" AS ").append("C46").append(",");
        queryBuilder.append("u.").append("id").append(" AS ").append("C75").append(",");
        queryBuilder.append("u.").append("C8").append(" AS ").append("C76").append(",");
        queryBuilder.append("z.").append("C8").append(" AS ").append("M36").append(",");
        queryBuilder.append("z2.").append("C8").append(" AS ").append("M37").append(",");
        queryBuilder.append("z3.").append("C8").append(" AS ").append("M38").append(",");
        queryBuilder.append("z.").append("id").append(" AS ").append("M39").append(",");
        queryBuilder.append("z2.").append("id").append(" AS ").append("M40").append(",");
        queryBuilder.append("z3.").append("id").append(" AS ").append("M41").append(",");
        queryBuilder.append("u.").append("C7").append(" AS ").append("C7").append(",");
        queryBuilder.append("z.").append("C7").append(" AS ").append("M33").append(",");
        queryBuilder.append("z2.").append("C7").append(" AS ").append("M34").append(",");
        queryBuilder.append("z3.").append("C7").append(" AS ").append("M35").append(",");
        queryBuilder.append("SUM(").append("L10").append(") AS  ").append("L10").append(" ");

        // Subquery b stacks up to two rows per C75 and C46 pair, a carried-in amount from T22 and
        // the net movement from T23, and the outer query adds them.
        queryBuilder.append("FROM (");

        // First branch: for each pair, only the T22 rows at the latest L4 strictly before
        // periodStart are summed. Example: rows at L4 100, 200 and 200 with periodStart 250 keep
        // the two rows at 200; a pair with no row before periodStart contributes nothing here.
        queryBuilder.append("SELECT x.").append("C75").append(", x.").append("C46");
        queryBuilder.append(", SUM(x.").append("L10").append(") AS ").append("L10").append(" ");
        queryBuilder.append("FROM ").append("T22").append(" x ");
        // The correlated MAX matches on C75 here and on C46 at the end of the clause, so the
        // latest L4 is taken per pair and not per account alone.
        queryBuilder.append(" WHERE x.").append("L4").append(" = (SELECT MAX(c.").append("L4").append(") FROM ").append("T22").append(" c WHERE ");
        queryBuilder.append(" c.").append("C75").append(" = x.").append("C75");
        queryBuilder.append(" AND c.").append("L4").append(" <'").append(periodStart).append("' ");
        if (selectedCurrencyId > 0) {
            queryBuilder.append(" AND c.").append("C46").append(" = '").append(selectedCurrencyId).append("' ");
        }
        if (filterAccountId > 0) {
            queryBuilder.append(" AND c.").append("C75").append(" IN ").append(accountFilterIn);
        }
        queryBuilder.append(" AND c.").append("C46").append(" = x.").append("C46").append(" )");
        if (selectedCurrencyId > 0) {
            queryBuilder.append(" AND x.").append("C46").append(" = '").append(selectedCurrencyId).append("' ");
        }
        if (filterAccountId > 0) {
            queryBuilder.append(" AND x.").append("C75").append(" IN ").append(accountFilterIn);
        }
        queryBuilder.append(" GROUP BY x.").append("C75").append(", x.").append("C46");

        // UNION ALL keeps both branch rows even when they carry equal values, which a plain UNION
        // would merge into one.
        queryBuilder.append(" UNION ALL");

        queryBuilder.append(" SELECT x.").append("C75").append(", x.").append("C46");
        // Rows whose C74 is among TransactionDirection.getBalanceSqlCodes add their L10 and every
        // other row subtracts it, so 300 in one direction and 80 in the other net to 220.
        queryBuilder.append(", SUM(CASE WHEN x.").append("C74").append(" IN (").append(TransactionDirection.getBalanceSqlCodes()).append(") THEN x.").append("L10").append(" ELSE -x.").append("L10").append(" END)");
        queryBuilder.append(" AS ").append("L10").append(" ");
        queryBuilder.append(" FROM ").append("T23").append(" x");
        // The window is closed at both ends: a row at exactly periodStart (left out of the opening
        // balance, which ends before it) or at exactly periodEnd counts.
        queryBuilder.append(" WHERE x.").append("L4").append(" >= '").append(periodStart).append("'");
        queryBuilder.append(" AND x.").append("L4").append(" <= '").append(periodEnd).append("'");
        if (selectedCurrencyId > 0) {
            queryBuilder.append(" AND x.").append("C46").append(" = '").append(selectedCurrencyId).append("' ");
        }
        if (filterAccountId > 0) {
            queryBuilder.append(" AND x.").append("C75").append(" IN ").append(accountFilterIn);
        }
        queryBuilder.append(" GROUP BY x.").append("C75").append(", x.").append("C46");

        // The currency row v and account row u are joined with LEFT JOIN, so a b row without a
        // match still comes out, with a null C47 or C76 that isTrashLearned shows as ' --- '.
        queryBuilder.append(" ) AS b");

        queryBuilder.append(" LEFT JOIN ").append("T4").append(" v");
        queryBuilder.append(" ON b.").append("C46").append(" = v.").append("id");

        queryBuilder.append(" LEFT JOIN ").append("T2").append(" u");
        queryBuilder.append(" ON b.").append("C75").append(" = u.").append("id");

        // z is the nearest ancestor and z2 and z3 follow C19 upward from it. The first level comes
        // from T8 through M14, from T32 through L71, or from the account's own C19 parent in T2.
        // Nothing above z3 is joined, so at most three group levels appear.
        if (GroupBy.BANK.getCode().equals(groupBy)) {
            queryBuilder.append(" LEFT JOIN T8 z ON u.M14 = z.id");
            queryBuilder.append(" LEFT JOIN T8 z2 ON z.C19 = z2.id");
            queryBuilder.append(" LEFT JOIN T8 z3 ON z2.C19 = z3.id");
        } else if (GroupBy.OWNER.getCode().equals(groupBy)) {
            queryBuilder.append(" LEFT JOIN T32 z ON u.L71 = z.id");
            queryBuilder.append(" LEFT JOIN T32 z2 ON z.C19 = z2.id");
            queryBuilder.append(" LEFT JOIN T32 z3 ON z2.C19 = z3.id");
        } else {
            queryBuilder.append(" LEFT JOIN ").append("T2").append(" z");
            queryBuilder.append(" ON u.").append("C19").append(" = z.").append("id");
            queryBuilder.append(" LEFT JOIN ").append("T2").append(" z2");
            queryBuilder.append(" ON z.").append("C19").append(" = z2.").append("id");
            queryBuilder.append(" LEFT JOIN ").append("T2").append(" z3");
            queryBuilder.append(" ON z2.").append("C19").append(" = z3.").append("id");
        }

        // Any value other than AccountType.ANY keeps only accounts whose L20 equals it.
        if (!AccountType.ANY.getCode().equals(filterAccountType)) {
            queryBuilder.append(" WHERE u.").append("L20").append(" = '").append(filterAccountType).append("' ");
        }

        // Grouping on every selected column lets SUM add the two b rows of a pair, while the
        // ancestor and name columns, which are the same in both rows, pass through unchanged.
        queryBuilder.append(" GROUP BY ");
        queryBuilder.append(" z3.").append("id");
        queryBuilder.append(", ").append("M38");
        queryBuilder.append(", ").append("M35");
        queryBuilder.append(", z2.").append("id");
        queryBuilder.append(", ").append("M37");
        queryBuilder.append(", ").append("M34");
        queryBuilder.append(", z.").append("id");
        queryBuilder.append(", ").append("M36");
        queryBuilder.append(", ").append("M33");
        queryBuilder.append(", u.").append("id");
        queryBuilder.append(", ").append("C76");
        queryBuilder.append(", u.").append("C7");
        queryBuilder.append(", b.").append("C46");
        queryBuilder.append(", ").append("C47");

        // Pairs whose carried amount and movement cancel out are dropped. Ordering by C47 first is
        // what makes columnNames come out in that order.
        queryBuilder.append(" HAVING SUM(b.").append("L10").append(") <> 0 ");
        queryBuilder.append(" ORDER BY ").append("C47").append(", ").append("L10").append(" DESC ");
        return queryBuilder.toString();
    }

    /**
     * Adds one node to both halves of the table: a label row plus a separator row to
     * fixedColumnTable, and a value row plus a separator row to dataTable. The one-to-one pairing
     * of rows is what the measuring runnables in buildTable index on. A bgColor of 0 leaves the
     * theme background.
     */
    private void addRow(CellTextBuilder builderCell, String indentPrefix, String label, ArrayMap<String, Long> amounts, ArrayList<String> columns, int bgColor) {
        TableRow rowLabel = new TableRow(getMainActivity());
        rowLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        TextView lblView = builderCell.createTextView()
                .setWrapLayout()
                .setText(indentPrefix + label)
                .applyTextSize()
                .setPadding(2 * 2, 2 * 4, 2 * 2, 2 * 4)
                .getTextView();
        rowLabel.addView(lblView);
        if (bgColor != 0) {
            rowLabel.setBackgroundColor(bgColor);
        }
        fixedColumnTable.addView(rowLabel);

        TableRow rowValues = new TableRow(getMainActivity());
        rowValues.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        // Adds one cell per column key in columnNames order. A node without that key counts as 0,
        // and a zero amount is shown as an empty cell rather than a formatted zero.
        for (int ic = 0; ic < columns.size(); ic++) {
            String col = columns.get(ic);
            Long amtVal = amounts.containsKey(col) ? amounts.get(col) : 0L;
            BigDecimal dec = MoneyFormat.fromCents(amtVal);
            String cellText = dec.compareTo(BigDecimal.ZERO) != 0 ? formatMoney(dec) : "";
            TextView amtView = builderCell.createTextView()
                    .setWrapLayout()
                    .setEndGravity()
                    .setText(cellText)
                    .applyTextSize()
                    .setPadding(2 * 10, 2 * 4, 2 * 2, 2 * 4)
                    .getTextView();
            rowValues.addView(amtView);
        }
        if (bgColor != 0) {
            rowValues.setBackgroundColor(bgColor);
        }
        dataTable.addView(rowValues);

        TableRow line = new TableRow(getMainActivity());
        line.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        View dash1 = new SpacerBuilder(getMainActivity())
                .createView()
                .setLayoutSize(-1, 1, 1)
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .getView();
        line.addView(dash1);
        fixedColumnTable.addView(line);

        TableRow line2 = new TableRow(getMainActivity());
        line2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        View dash2 = new SpacerBuilder(getMainActivity())
                .createView()
                .setLayoutSize(-1, 1, columns.size())
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .getView();
        line2.addView(dash2);
        dataTable.addView(line2);
    }

    /**
     * With a null sortKey it rebuilds everything, headers included. With a key from a header click
     * it clears only the two body tables and rewrites the header texts in place, so a full build
     * must have come first. The groups tree is sorted before rows are emitted, so the table always
     * mirrors the tree's order.
     */
    private void buildTable(String selectedGroupBy, String sortKey) {
        // The views are looked up here if initViews has not already set them.
        if (dataTable == null) {
            dataTable = (TableLayout) getView().findViewById(R.id.table_data);
        }
        if (headerTable == null) {
            headerTable = (TableLayout) getView().findViewById(R.id.table_header);
        }
        if (fixedColumnTable == null) {
            fixedColumnTable = (TableLayout) getView().findViewById(R.id.fixed_column);
        }
        if (fixedHeaderTable == null) {
            fixedHeaderTable = (TableLayout) getView().findViewById(R.id.fixed_header);
        }
        // A header click leaves both header tables in place, and only body rows are regenerated.
        if (sortKey == null) {
            dataTable.removeAllViews();
            headerTable.removeAllViews();
            fixedHeaderTable.removeAllViews();
            fixedColumnTable.removeAllViews();
        } else {
            fixedColumnTable.removeAllViews();
            dataTable.removeAllViews();
        }
        final int sortColumnIndex;
        String fieldIconText = "&nbsp;&nbsp;&nbsp;";
        // Four cases. The first build after a load sorts by name ascending. Clicking the name
        // header while another key is active also sorts by name ascending. Clicking a column
        // header that is not active sorts by that column ascending. Clicking the active key again
        // flips the direction by reversing.
        if (lastSortKey == null || "".equals(lastSortKey)) {
            fieldIconText = " &darr;";
            ascending = true;
            sortGroups(new Comparator<BalanceGroup>() {
                public int compareByName(BalanceGroup o1, BalanceGroup o2) {
                    return o1.name.compareTo(o2.name);
                }

                @Override
                public int compare(BalanceGroup o1, BalanceGroup o2) {
                    return compareByName(o1, o2);
                }
            });
            // From here on lastSortKey is non-null until the next load, so the branches below can
            // call equals on it.
            lastSortKey = "SBFC";
        } else if ("SBFC".equals(sortKey) && !lastSortKey.equals(sortKey)) {
            fieldIconText = " &darr;";
            ascending = true;
            sortGroups(new Comparator<BalanceGroup>() {
                public int compareByName(BalanceGroup o1, BalanceGroup o2) {
                    return o1.name.compareTo(o2.name);
                }

                @Override
                public int compare(BalanceGroup o1, BalanceGroup o2) {
                    return compareByName(o1, o2);
                }
            });
            lastSortKey = sortKey;
        } else if (columnNames.contains(sortKey) && !lastSortKey.equals(sortKey)) {
            ascending = true;
            // The index is captured once here, and compareByAmount reads the key back through it
            // on every comparison.
            sortColumnIndex = columnNames.indexOf(sortKey);
            sortGroups(new Comparator<BalanceGroup>() {
                public int compareByAmount(BalanceGroup l, BalanceGroup r) {
                    String colKey = columnNames.get(sortColumnIndex);
                    // A node that has no amount in this currency counts as 0, as in its cell.
                    // Collections.sort is stable, so equal nodes keep their relative order.
                    Long lv = colKey == null ? null : l.amounts.get(colKey);
                    Long rv = colKey == null ? null : r.amounts.get(colKey);
                    return Long.compare(lv == null ? 0L : lv, rv == null ? 0L : rv);
                }

                @Override
                public int compare(BalanceGroup o1, BalanceGroup o2) {
                    return compareByAmount(o1, o2);
                }
            });
            lastSortKey = sortKey;
        } else {
            // The name header arrow is chosen from the direction before the flip, so ascending
            // turns into descending and shows an up arrow. For a column key the name header stays
            // blank and the column arrow is set further down.
            if ("SBFC".equals(sortKey)) {
                if (ascending) {
                    fieldIconText = " &uarr;";
                } else {
                    fieldIconText = " &darr;";
                }
            }
            ascending = !ascending;
            reverseGroups();
            lastSortKey = sortKey;
        }

        CellTextBuilder helper = new CellTextBuilder(getMainActivity());

        String groupLabel = getString(R.string.account);
        if (GroupBy.BANK.getCode().equals(selectedGroupBy)) {
            groupLabel = getString(R.string.group_by_bank);
        } else if (GroupBy.OWNER.getCode().equals(selectedGroupBy)) {
            groupLabel = getString(R.string.group_by_owner);
        }

        // Full build: the name header tagged SBFC and one header per column tagged with its key,
        // all sending clicks to onClick, each header row followed by a thicker separator row.
        // Column headers start without an arrow.
        if (sortKey == null) {
            TableRow headerRowFixed = new TableRow(getMainActivity());
            headerRowFixed.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            TextView headerLabel = helper.createTextView()
                    .setWrapLayout()
                    .setCenter()
                    .setText(AppUtils.fromHtml(groupLabel + fieldIconText))
                    .setTag("SBFC")
                    .setOnClickListener(this)
                    .setBold()
                    .applyTextSize()
                    .setPadding(2 * 2, 2 * 4, 2 * 2, 2 * 4)
                    .getTextView();
            headerRowFixed.addView(headerLabel);
            fixedHeaderTable.addView(headerRowFixed);
            TableRow headerRowData = new TableRow(getMainActivity());
            headerRowData.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            for (final String colName : columnNames) {
                TextView colHeaderView = helper.createTextView()
                        .setWrapLayout()
                        .setCenter()
                        .setText(AppUtils.fromHtml(colName + "&nbsp;&nbsp;&nbsp;"))
                        .setTag(colName)
                        .setOnClickListener(this)
                        .setBold()
                        .applyTextSize()
                        .setPadding(2 * 10, 2 * 4, 2 * 2, 2 * 4)
                        .getTextView();
                headerRowData.addView(colHeaderView);
            }
            headerTable.addView(headerRowData);
            TableRow dashRow = new TableRow(getMainActivity());
            dashRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            View dash3 = new SpacerBuilder(getMainActivity())
                    .createView()
                    .setLayoutSize(-1, 2, 1)
                    .setBackgroundColor(Color.rgb(51, 51, 51))
                    .setPadding(0, 0, 0, 2 * 5)
                    .getView();
            dashRow.addView(dash3);
            fixedHeaderTable.addView(dashRow);

            TableRow dataDashRow = new TableRow(getMainActivity());
            dataDashRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            View dash4 = new SpacerBuilder(getMainActivity())
                    .createView()
                    .setLayoutSize(-1, 2, columnNames.size())
                    .setBackgroundColor(Color.rgb(51, 51, 51))
                    .setPadding(0, 0, 0, 2 * 5)
                    .getView();
            dataDashRow.addView(dash4);
            headerTable.addView(dataDashRow);
        } else {
            // Row 0 of each header table is the header row built on the full pass; only its texts
            // change, so the click wiring and widths set earlier stay.
            TableRow fixedRow = (TableRow) fixedHeaderTable.getChildAt(0);
            ((TextView) fixedRow.getChildAt(0)).setText(AppUtils.fromHtml(groupLabel + fieldIconText));
            int ci = 0;
            for (String cn : columnNames) {
                // Only the clicked column gets an arrow, down for ascending and up for descending;
                // every other column is padded with three non-breaking spaces instead.
                String arrow = cn.equals(sortKey) ? (ascending ? " &darr;" : " &uarr;") : "&nbsp;&nbsp;&nbsp;";
                TableRow row = (TableRow) headerTable.getChildAt(0);
                ((TextView) row.getChildAt(ci)).setText(AppUtils.fromHtml(cn + arrow));
                ci++;
            }
        }

        int bg0 = AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor);
        int c0 = AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary);

        // Shading blends the theme background toward colorPrimary by 0.04 for each level below a
        // row, so the deepest level is never shaded. Example: maxDepth 4 gives 0.12, 0.08 and 0.04
        // for the top three levels and none for accounts; maxDepth 2 shades only the top level, at
        // 0.04.
        int bgL1 = 0;
        if (maxDepth > 1) {
            float f1 = 0.04f * (maxDepth - 1);
            bgL1 = android.support.v4.graphics.ColorUtils.blendARGB(bg0, c0, f1);
        }

        int bgL2 = 0;
        if (maxDepth > 2) {
            float f2 = 0.04f * (maxDepth - 2);
            bgL2 = android.support.v4.graphics.ColorUtils.blendARGB(bg0, c0, f2);
        }

        int bgL3 = 0;
        if (maxDepth > 3) {
            float f3 = 0.04f;
            bgL3 = android.support.v4.graphics.ColorUtils.blendARGB(bg0, c0, f3);
        }

        // Rows are emitted depth first, with a longer dash prefix at each nesting level.
        for (BalanceGroup g0 : groups) {
            addRow(helper, "", g0.name, g0.amounts, columnNames, bgL1);
            for (BalanceGroup g1 : g0.children) {
                addRow(helper, " - ", g1.name, g1.amounts, columnNames, bgL2);
                for (BalanceGroup g2 : g1.children) {
                    addRow(helper, " -- ", g2.name, g2.amounts, columnNames, bgL3);
                    for (BalanceGroup g3 : g2.children) {
                        addRow(helper, " --- ", g3.name, g3.amounts, columnNames, 0);
                    }
                }
            }
        }

        // The totals row closes both body tables, again as a label row in fixedColumnTable paired
        // with an amount row in dataTable.
        TableRow totalsHeader = new TableRow(getMainActivity());
        totalsHeader.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        TextView totalLbl = helper.createTextView()
                .setWrapLayout()
                .setText(getString(R.string.total_txt))
                .setBold()
                .applyTextSize()
                .setPadding(2 * 2, 2 * 4, 2 * 2, 2 * 4)
                .getTextView();
        totalsHeader.addView(totalLbl);
        fixedColumnTable.addView(totalsHeader);

        // Every column shows its total, a zero total included, unlike node cells.
        TableRow totalsRow = new TableRow(getMainActivity());
        totalsRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        for (String colName : columnNames) {
            Long amtVal = totals.containsKey(colName) ? totals.get(colName) : 0L;
            BigDecimal dec = MoneyFormat.fromCents(amtVal);
            TextView totalCell = helper.createTextView()
                    .setWrapLayout()
                    .setCenter()
                    .setText(formatMoney(dec))
                    .setBold()
                    .applyTextSize()
                    .setPadding(2 * 10, 2 * 4, 2 * 2, 2 * 4)
                    .getTextView();
            totalsRow.addView(totalCell);
        }
        dataTable.addView(totalsRow);

        TableRow totalDash = new TableRow(getMainActivity());
        totalDash.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        View dash5 = new SpacerBuilder(getMainActivity())
                .createView()
                .setLayoutSize(-1, 2, 1)
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .setPadding(0, 0, 0, 5 * 2)
                .getView();
        totalDash.addView(dash5);
        fixedColumnTable.addView(totalDash);

        TableRow totalDash2 = new TableRow(getMainActivity());
        totalDash2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        View dash6 = new SpacerBuilder(getMainActivity())
                .createView()
                .setLayoutSize(-1, 2, columnNames.size())
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .setPadding(0, 0, 0, 2 * 5)
                .getView();
        totalDash2.addView(dash6);
        dataTable.addView(totalDash2);

        // Deferred with post because the rows just added have not been measured yet. It gives the
        // fixed label column a single width, the widest of the header and all label rows. It also
        // gives each label cell the height of the dataTable row at the same index, which depends
        // on addRow keeping both tables paired.
        fixedColumnTable.post(new Runnable() {
            @Override
            public void run() {
                TableRow headerRow = (TableRow) fixedHeaderTable.getChildAt(0);
                int width = headerRow.getMeasuredWidth();
                for (int r = 0; r < fixedColumnTable.getChildCount(); r++) {
                    if (width < fixedColumnTable.getChildAt(r).getMeasuredWidth()) {
                        width = fixedColumnTable.getChildAt(r).getMeasuredWidth();
                    }
                }
                View child = headerRow.getChildAt(0);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(width, headerRow.getMeasuredHeight());
                child.setLayoutParams(lp);
                for (int i = 0; i < fixedColumnTable.getChildCount(); i++) {
                    View dv = ((TableRow) fixedColumnTable.getChildAt(i)).getChildAt(0);
                    TableRow.LayoutParams dlp = new TableRow.LayoutParams(width, dataTable.getChildAt(i).getMeasuredHeight());
                    dv.setLayoutParams(dlp);
                }
            }
        });

        // Aligns column widths between header and body, comparing with the first body row only. A
        // narrower header cell is widened to that body cell; otherwise the body cells in that
        // column get the header cell's width.
        dataTable.post(new Runnable() {
            @Override
            public void run() {
                if (dataTable.getChildCount() > 0) {
                    TableRow headerRow = (TableRow) headerTable.getChildAt(0);
                    TableRow dataRow = (TableRow) dataTable.getChildAt(0);
                    for (int ci = 0; ci < dataRow.getChildCount(); ci++) {
                        if (headerRow.getChildAt(ci).getMeasuredWidth() < dataRow.getChildAt(ci).getMeasuredWidth()) {
                            View vh = headerRow.getChildAt(ci);
                            TableRow.LayoutParams lph = new TableRow.LayoutParams(dataRow.getChildAt(ci).getMeasuredWidth(), headerRow.getChildAt(ci).getMeasuredHeight());
                            vh.setLayoutParams(lph);
                        } else {
                            // Stepping by 2 visits the value rows and the totals row and skips the
                            // single-view separator rows between them.
                            for (int ri = 0; ri < dataTable.getChildCount(); ri += 2) {
                                View cv = ((TableRow) dataTable.getChildAt(ri)).getChildAt(ci);
                                TableRow.LayoutParams lpc = new TableRow.LayoutParams(headerRow.getChildAt(ci).getMeasuredWidth(), cv.getMeasuredHeight());
                                cv.setLayoutParams(lpc);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sorts bottom up with the same comparator at every level of the tree, the leaves under the
     * third level first and the top-level list last.
     */
    private void sortGroups(Comparator<BalanceGroup> comparator) {
        for (BalanceGroup g0 : groups) {
            if (g0.children.size() > 0) {
                for (BalanceGroup g1 : g0.children) {
                    if (g1.children.size() > 0) {
                        for (BalanceGroup g2 : g1.children) {
                            Collections.sort(g2.children, comparator);
                        }
                    }
                    Collections.sort(g1.children, comparator);
                }
            }
            Collections.sort(g0.children, comparator);
        }
        Collections.sort(groups, comparator);
    }

    /**
     * Creates the two pages, chart at index 0 and table at index 1, both pointing back to this
     * report, and attaches them through TabsAdapter on the child fragment manager. onHiddenChanged
     * relies on this index order.
     */
    private void setupPager(View rootView) {
        chartFragment = new MoneyBalanceChartFragment();
        chartFragment.setReport(this);
        tableFragment = new MoneyBalanceTableFragment();
        tableFragment.setReport(this);
        // Clearing first keeps a repeated call from adding the pages twice.
        pageFragments.clear();
        pageFragments.add(chartFragment);
        pageFragments.add(tableFragment);
        pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        pager.removeAllViews();
        TabsAdapter adapter = new TabsAdapter(this, getChildFragmentManager(), pageFragments);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the two page dots in step with the selected page.
                AppUtils.updatePageDots(getContext(), pageDots, position, 2);
                // Persist last selected report tab (Graph vs Table)
                BaseActivity.getDefaultPrefs().edit().putInt("S63", position).apply();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Opens MoneyBalanceFilterDialog on the activity's fragment manager, tagged with the dialog's
     * class name.
     */
    @Override
    protected void openFilter() {
        MoneyBalanceFilterDialog.newInstance(this).show(getMainActivity().getSupportFragmentManager(), MoneyBalanceFilterDialog.class.getName());
    }

    @Override
    public SavedReportKind getReportType() {
        return SavedReportKind.MONEY_BALANCE;
    }

    /**
     * Resets the arguments to the defaults: end of today as the reference time, any account type
     * and grouping by account. When B39 holds a saved report id above 0, the values from that
     * report's row then overwrite them. The currency and B14 values are written only when the
     * row's id is positive; otherwise whatever the bundle already held stays.
     */
    @Override
    protected void reloadData() {
        Bundle args = getArguments();
        long nowTs = AppUtils.endOfDay(System.currentTimeMillis());
        args.putLong("B40", nowTs);
        args.putString("B7", AccountType.ANY.getCode());
        args.putString("B52", GroupBy.ACCOUNT.getCode());

        long reportId = args.getLong("B39", 0L);
        if (reportId > 0) {
            Cursor cursor = queryReports(reportId);
            if (cursor != null) {
                cursor.moveToFirst();
                {
                    int idxFreq = cursor.getColumnIndex("C9");
                    int idxInterval = cursor.getColumnIndex("L6");
                    String freq = cursor.getString(idxFreq);
                    long interval = cursor.getLong(idxInterval);
                    // The stored C9 and L6 values are turned into a concrete end time by
                    // DateBehavior.resolveFixedEnd each time the report loads.
                    long resolvedEnd = DateBehavior.resolveFixedEnd(freq, interval);
                    args.putLong("B40", resolvedEnd);
                }
                {
                    String accountType = cursor.getString(cursor.getColumnIndex("L20"));
                    args.putString("B7", accountType);
                }
                {
                    // A null or empty L21 keeps the ACCOUNT default set above.
                    String groupBy = cursor.getString(cursor.getColumnIndex("L21"));
                    if (groupBy != null && !"".equals(groupBy)) {
                        args.putString("B52", groupBy);
                    }
                }
                long currencyId = cursor.getLong(cursor.getColumnIndex("C46"));
                if (currencyId > 0) {
                    args.putLong("B8", currencyId);
                    String currencyName = cursor.getString(cursor.getColumnIndex("C47"));
                    args.putString("B9", currencyName);
                }
                long contactId = cursor.getLong(cursor.getColumnIndex("C75"));
                if (contactId > 0) {
                    args.putLong("B14", contactId);
                    String contactName = cursor.getString(cursor.getColumnIndex("C76"));
                    args.putString("B15", contactName);
                }
                cursor.close();
            }
        }
    }

    /**
     * Always returns false, so this report never signals that a reload is needed.
     */
    @Override
    public boolean needsReload() {
        return false;
    }

    /**
     * Runs only after assignView has received both page views. It binds the four tables and the
     * two scroll views, configures the chart and then loads the data. Each later call repeats the
     * whole setup and the load.
     */
    public void initViews() {
        if (firstView != null && secondView != null) {
            dataTable = (TableLayout) getView().findViewById(R.id.table_data);
            headerTable = (TableLayout) getView().findViewById(R.id.table_header);
            fixedColumnTable = (TableLayout) getView().findViewById(R.id.fixed_column);
            fixedHeaderTable = (TableLayout) getView().findViewById(R.id.fixed_header);

            dataScroll = (HorizontalScrollView) getView().findViewById(R.id.table_data_scroll);
            headerScroll = (HorizontalScrollView) getView().findViewById(R.id.table_header_scroll);

            headerScroll.setHorizontalScrollBarEnabled(false);
            headerScroll.setVerticalScrollBarEnabled(false);

            // When we scroll on the data table, scroll header too
            dataScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollX = dataScroll.getScrollX();
                    int scrollY = dataScroll.getScrollY();
                    // scrollTo with the position the other view already has changes nothing, so
                    // the two listeners do not keep triggering each other.
                    headerScroll.scrollTo(scrollX, scrollY);
                }
            });
            // When we scroll on the header, scroll data table too
            headerScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollX = headerScroll.getScrollX();
                    int scrollY = headerScroll.getScrollY();
                    dataScroll.scrollTo(scrollX, scrollY);
                }
            });

            barChart = (BarChart) getView().findViewById(R.id.chart);
            barChart.setOnChartValueSelectedListener(this);
            barChart.setNoDataText(getString(R.string.no_data_found));
            barChart.setDrawGridBackground(false);
            barChart.setPinchZoom(true);
            Description desc = barChart.getDescription();
            desc.setEnabled(false);

            // Read from the activity theme so the chart text follows the current theme.
            textColor = AppUtils.resolveThemeColor(getActivity().getTheme(), android.R.attr.editTextColor);

            Legend legend = barChart.getLegend();
            legend.setTextColor(textColor);
            XAxis xAxis = barChart.getXAxis();
            xAxis.setTextColor(textColor);
            YAxis yAxis = barChart.getAxisLeft();
            yAxis.setTextColor(textColor);
            legend = barChart.getLegend();
            // The legend sits outside the chart at the top right as a vertical list with small
            // square forms.
            legend.setTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize));
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            legend.setOrientation(Legend.LegendOrientation.VERTICAL);
            legend.setDrawInside(false);
            legend.setFormSize(8f);
            legend.setXEntrySpace(0f);

            barChart.setDrawBorders(false);
            barChart.animateY(1800);

            // The right axis is hidden, so values are read against the left axis only.
            YAxis rightAxis = barChart.getAxisRight();
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);

            xAxis = barChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(true);
            xAxis.setPosition(XAxis.XAxisPosition.TOP);
            xAxis.setDrawAxisLine(false);
            // Labels are centred and drawn at the top; the formatter set in isTrashLearned maps
            // each integer x to its column key.
            xAxis.setCenterAxisLabels(true);

            // Data is loaded only after the chart exists, since isTrashLearned writes into
            // barChart.
            isTrashLearned();
        }
    }

    /**
     * Reloads the report from the database and redraws both pages. It resets maxDepth and the sort
     * state, so the table built at the end starts from a name sort. The reference time comes from
     * B40, defaulting to now, and the period starts at AppUtils.startOfMonth of that time.
     */
    @Override
    public void isTrashLearned() {
        maxDepth = 0;
        Bundle args = getArguments();
        long referenceDate = args.getLong("B40", System.currentTimeMillis());
        Long periodStart = AppUtils.startOfMonth(referenceDate);
        long filterContactId = args.getLong("B14", 0L);
        long filterCurrencyId = args.getLong("B8", 0L);
        String filterAccountType = args.getString("B7", AccountType.ANY.getCode());
        String selectedGroupBy = args.getString("B52", GroupBy.ACCOUNT.getCode());
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        // B14 is passed as the id filter and B8 as the currency filter, and a value of 0 means no
        // filter for either.
        Cursor cursor = db.rawQuery(buildQuery(periodStart, referenceDate, filterContactId, filterCurrencyId, filterAccountType, selectedGroupBy), new String[]{});
        columnNames = new ArrayList<>();
        totals = new ArrayMap<>();
        groups = new ArrayList<>();
        lastSortKey = null;
        ArrayList<IBarDataSet> chartDataSets = new ArrayList<>();
        BigDecimal totalPerCurrency = BigDecimal.ZERO;
        // Each row is one account and column pair, so an account with balances in two currencies
        // arrives twice and ends up as a single node with two amounts.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int idxMasterName = cursor.getColumnIndex("M38");
                    int idxMasterCode = cursor.getColumnIndex("M35");
                    int idxMasterId = cursor.getColumnIndex("M41");
                    int idxParentName = cursor.getColumnIndex("M37");
                    int idxParentCode = cursor.getColumnIndex("M34");
                    int idxParentId = cursor.getColumnIndex("M40");
                    int idxGrpName = cursor.getColumnIndex("M36");
                    int idxGrpCode = cursor.getColumnIndex("M33");
                    int idxGrpId = cursor.getColumnIndex("M39");
                    int idxAmount = cursor.getColumnIndex("L10");
                    int idxCurrencyName = cursor.getColumnIndex("C47");
                    int idxAccountName = cursor.getColumnIndex("C76");
                    int idxAccountType2 = cursor.getColumnIndex("C7");
                    int idxAccountId = cursor.getColumnIndex("C75");
                    int idxCurrencyId2 = cursor.getColumnIndex("C46");
                    String levelName = cursor.getString(idxMasterName);
                    String levelCode = cursor.getString(idxMasterCode);
                    long levelId = cursor.getLong(idxMasterId);
                    String parentName = cursor.getString(idxParentName);
                    String parentCode = cursor.getString(idxParentCode);
                    long parentId = cursor.getLong(idxParentId);
                    String grpName = cursor.getString(idxGrpName);
                    String grpCode = cursor.getString(idxGrpCode);
                    long grpId = cursor.getLong(idxGrpId);
                    long amount = cursor.getLong(idxAmount);
                    String currencyCodeRow = cursor.getString(idxCurrencyName);
                    String accountName = cursor.getString(idxAccountName);
                    String accountTypeRow = cursor.getString(idxAccountType2);
                    long accountId = cursor.getLong(idxAccountId);
                    long currencyIdRow = cursor.getLong(idxCurrencyId2);

                    // A null C47 is replaced by ' --- ' before it becomes a column key, so totals
                    // and node amounts never get a null key.
                    if (!columnNames.contains(currencyCodeRow)) {
                        if (currencyCodeRow == null) {
                            currencyCodeRow = " --- ";
                        }
                        columnNames.add(currencyCodeRow);
                    }
                    if (accountName == null) {
                        accountName = " --- ";
                    }

                    if (totals.containsKey(currencyCodeRow)) {
                        totals.put(currencyCodeRow, totals.get(currencyCodeRow) + amount);
                    } else {
                        totals.put(currencyCodeRow, amount);
                    }
                    {
                        // Grand total: amounts with the base currency id are added as they are,
                        // and any other currency is converted with convertAmountWithRate at the
                        // reference time before adding.
                        BigDecimal amountDec = MoneyFormat.fromCents(amount);
                        if (currencyIdRow != baseCurrencyId) {
                            BigDecimal converted = convertAmountWithRate(referenceDate, amountDec, currencyIdRow, null);
                            totalPerCurrency = totalPerCurrency.add(converted);
                        } else {
                            totalPerCurrency = totalPerCurrency.add(amountDec);
                        }
                    }
                    // Which ancestor ids are non-zero decides the depth. Example: z3 0, z2 7 and z
                    // 12 build node 7, then 12 under it, then the account, and add the row's
                    // amount to all three, so each parent's amounts are the sums of its children.
                    if (levelId == 0 && parentId == 0 && grpId > 0) {
                        maxDepth = Math.max(maxDepth, 2);
                        BalanceGroup group0 = findOrCreateGroup(grpId, grpName, grpCode, groups);
                        addAmount(amount, currencyCodeRow, group0);
                        BalanceGroup group1 = findOrCreateGroup(accountId, accountName, accountTypeRow, group0.children);
                        addAmount(amount, currencyCodeRow, group1);
                    } else if (levelId == 0 && parentId > 0 && grpId > 0) {
                        maxDepth = Math.max(maxDepth, 3);
                        BalanceGroup group0 = findOrCreateGroup(parentId, parentName, parentCode, groups);
                        addAmount(amount, currencyCodeRow, group0);
                        BalanceGroup group1 = findOrCreateGroup(grpId, grpName, grpCode, group0.children);
                        addAmount(amount, currencyCodeRow, group1);
                        BalanceGroup group2 = findOrCreateGroup(accountId, accountName, accountTypeRow, group1.children);
                        addAmount(amount, currencyCodeRow, group2);
                    } else if (levelId > 0 && parentId > 0 && grpId > 0) {
                        maxDepth = Math.max(maxDepth, 4);
                        BalanceGroup group0 = findOrCreateGroup(levelId, levelName, levelCode, groups);
                        addAmount(amount, currencyCodeRow, group0);
                        BalanceGroup group1 = findOrCreateGroup(parentId, parentName, parentCode, group0.children);
                        addAmount(amount, currencyCodeRow, group1);
                        BalanceGroup group2 = findOrCreateGroup(grpId, grpName, grpCode, group1.children);
                        addAmount(amount, currencyCodeRow, group2);
                        BalanceGroup group3 = findOrCreateGroup(accountId, accountName, accountTypeRow, group2.children);
                        addAmount(amount, currencyCodeRow, group3);
                    } else {
                        // Covers rows with no group id and any id pattern not matched above,
                        // putting the account itself at the top level.
                        maxDepth = Math.max(maxDepth, 1);
                        // Bank and owner group ids come from another table, so an ungrouped
                        // account gets a negated id to keep it apart from those groups.
                        long topId = (GroupBy.BANK.getCode().equals(selectedGroupBy) || GroupBy.OWNER.getCode().equals(selectedGroupBy)) ? -accountId : accountId;
                        BalanceGroup group0 = findOrCreateGroup(topId, accountName, accountTypeRow, groups);
                        addAmount(amount, currencyCodeRow, group0);
                    }
                }
            }
            cursor.close();
        }

        final ArrayList<String> chartLabels = new ArrayList<>();
        final LongSparseArray legendMap = new LongSparseArray();
        // When everything sits under one top group with several children, the chart shows those
        // children instead, so the bars are not all one data set.
        ArrayList<BalanceGroup> chartGroups = groups;
        if (groups.size() == 1 && groups.get(0).children.size() > 1) {
            chartGroups = groups.get(0).children;
        }
        // Each non-zero amount becomes its own bar at the next free x position, and chartLabels
        // records that bar's column key. Example: group A with EUR and USD amounts and group B
        // with a USD amount, columns EUR then USD, give x 0 EUR, x 1 USD and x 2 USD.
        for (BalanceGroup g : chartGroups) {
            for (int ci = 0; ci < columnNames.size(); ci++) {
                BigDecimal amountDec;
                if (g.amounts.containsKey(columnNames.get(ci))) {
                    amountDec = MoneyFormat.fromCents(g.amounts.get(columnNames.get(ci)));
                } else {
                    amountDec = BigDecimal.ZERO;
                }
                if (BigDecimal.ZERO.compareTo(amountDec) != 0) {
                    g.entries.add(new BarEntry(chartLabels.size(), amountDec.floatValue()));
                    chartLabels.add(columnNames.get(ci));
                }
            }
        }

        for (BalanceGroup g : chartGroups) {
            if (g.entries.size() > 0) {
                String dsLabel = g.name;
                // Names longer than 10 characters keep their first 8 characters plus '...', so
                // 'Credit cards' becomes 'Credit c...'.
                if (dsLabel.length() > 10) {
                    dsLabel = dsLabel.substring(0, 8) + "...";
                }
                BarDataSet dataSet = new BarDataSet(g.entries, dsLabel);
                chartDataSets.add(dataSet);
                int dsColor = AppUtils.parseColor(g.color);
                dataSet.setColor(dsColor);
                LegendEntry legendEntry = new LegendEntry(dsLabel, Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, dsColor);
                // Legend entries are built by hand and keyed by group id, so each charted group
                // with bars gets one entry in the colour of its data set.
                legendMap.put(g.id, legendEntry);
            }
        }

        // With no bars at all, the chart is cleared and the total text is emptied.
        if (chartDataSets.size() == 0) {
            barChart.clear();
            TextView totalText = (TextView) getView().findViewById(R.id.total);
            totalText.setText("");
        } else {
            BarData barData = new BarData(chartDataSets);
            barData.setValueTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize));

            barChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Returns an empty label for x values outside the bar range, such as axis
                    // positions beyond the last bar.
                    int idx = Float.valueOf(value).intValue();
                    if (chartLabels.size() > 0 && idx >= 0 && idx < chartLabels.size()) {
                        return chartLabels.get(idx);
                    } else {
                        return "";
                    }
                }
            });

            barChart.setData(barData);
            barChart.getData().setValueFormatter(new IntegerValueFormatter());
            barChart.getData().setValueTextColor(textColor);
            ArrayList<LegendEntry> legendEntries = new ArrayList<>(AppUtils.toArrayList(legendMap));
            barChart.getLegend().setCustom(legendEntries);
            barChart.zoom(0, 0, 0, 0);

            XAxis xAxis = barChart.getXAxis();
            // One axis label per bar, so every bar's column key can be shown.
            xAxis.setLabelCount(chartLabels.size());

            barChart.invalidate();
            TextView totalText = (TextView) getView().findViewById(R.id.total);
            StringBuilder sb = new StringBuilder();
            sb.append(getMainActivity().getString(R.string.total_lbl));
            sb.append(" ");
            // The grand total of all rows in the base currency, followed by the K7 preference
            // text.
            sb.append(formatMoney(totalPerCurrency));
            sb.append(" ");
            sb.append(currencyCode);
            totalText.setText(sb.toString());
        }

        // The table is rebuilt fully on each load, and because lastSortKey was reset above, it
        // comes out sorted by name ascending.
        buildTable(selectedGroupBy, null);
    }

    /**
     * Adds a row's amount to the node's running sum for that column key, starting the sum at the
     * amount the first time the key is seen.
     */
    public void addAmount(long amount, String currencyCode, BalanceGroup group) {
        if (group.amounts.containsKey(currencyCode)) {
            group.amounts.put(currencyCode, group.amounts.get(currencyCode) + amount);
        } else {
            group.amounts.put(currencyCode, amount);
        }
    }

    /**
     * Records the view of the first or second page and retries initViews, which does its work only
     * once both views are known.
     */
    public void assignView(boolean isFirst, View view) {
        if (isFirst) {
            firstView = view;
        } else {
            secondView = view;
        }
        initViews();
    }

    /**
     * Header views carry their sort key as tag, SBFC for the name header or a column key, and a
     * click re-sorts the current tree using the stored grouping. Views without a tag only reach
     * onViewTouched.
     */
    @Override
    public void onClick(View v) {
        onViewTouched(v);
        if (v.getTag() != null) {
            String sortKey = v.getTag().toString();
            Bundle args = getArguments();
            String selectedGroupBy = args.getString("B52", GroupBy.ACCOUNT.getCode());
            buildTable(selectedGroupBy, sortKey);
        }
    }

    /**
     * Reads the base currency display text and id before anything can load. reloadData is skipped
     * when the activity restores state, so a restored fragment keeps the arguments it already had.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_money_balance_main, container, false);

        SharedPreferences prefs = getMainActivity().getAppPrefs();
        currencyCode = prefs.getString("K7", "");
        baseCurrencyId = prefs.getLong("K6", 0L);

        if (!getMainActivity().isStateRestored()) {
            reloadData();
        }

        return view;
    }

    /**
     * Tells whichever page is current, the table at index 1 or otherwise the chart, about the
     * change. When the fragment is shown again, the chart exists and the fragment is attached, it
     * also reloads the report.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (pager.getCurrentItem() == 1) {
            tableFragment.onVisibilityChanged(hidden);
        } else {
            chartFragment.onVisibilityChanged(hidden);
        }
        if (!hidden && barChart != null && isAdded() && getMainActivity() != null) {
            isTrashLearned();
        }
    }

    @Override
    public void onNothingSelected() {
        // Do nothing
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Do nothing
    }

    /**
     * Builds the pager, then selects the page stored under S63 in the default prefs, page 0 (the
     * chart) when none is saved, and sets the dots to match; the listener added in setupPager
     * stores later changes.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPager(view);
        pageDots = AppUtils.createPageDots(getContext(), view, 2);
        int lastPage = BaseActivity.getDefaultPrefs().getInt("S63", 0);
        pager.setCurrentItem(lastPage);
        AppUtils.updatePageDots(getActivity(), pageDots, lastPage, 2);
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.main_menu_money_balance);
    }

    /**
     * Returns the same string resource id that getAppName resolves into the title.
     */
    @Override
    public int getPosition() {
        return R.string.main_menu_money_balance;
    }
}
