/*
 * Builds an income or expense breakdown from the local SQLite database and shows it twice, as a
 * pie chart and as a sortable table, on two ViewPager pages. All report settings live in the
 * fragment's argument Bundle: reloadData fills it with defaults or with a saved report, and
 * isTrashLearned turns those settings into a grouped SQL query, folds the rows into a tree of up
 * to four ReportNode levels, renders the table and feeds one tree level to the chart. Selecting a
 * slice enables drilling down; the drill stack, together with the filter arguments written by
 * setDrillArgument, decides which level is charted on the next reload. initChart starts the first
 * load only after both page views have been registered through setPageView.
 */
package com.beldetec.money.h.report.moneyflow;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.beldetec.money.ActivityHost;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.report.AbstractReportFragment;
import com.beldetec.money.report.ReportCurrency;
import com.beldetec.money.report.DateBehavior;
import com.beldetec.money.report.DecimalValueFormatter;
import com.beldetec.money.report.ReportType;
import com.beldetec.money.report.SavedReportKind;
import com.beldetec.money.catalog.account.AccountEditorFragment;
import com.beldetec.money.category.CategoryEditor;
import com.beldetec.money.catalog.family.FamilyEditFragment;
import com.beldetec.money.party.PartyFragment;
import com.beldetec.money.catalog.project.ProjectFormFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.CellTextBuilder;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.util.SpacerBuilder;
import com.beldetec.money.widget.FlipAnimation;
import com.beldetec.money.widget.TabsAdapter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Serves as the pie chart's selection listener and as the click handler for the sum/percent toggle
 * and the table's three header cells, so onClick and onValueSelected share the state fields
 * declared here and at the end of the class.
 */
public class MoneyFlowFragment extends AbstractReportFragment
        implements View.OnClickListener, OnChartValueSelectedListener {

    /**
     * Formats the start and end dates shown in the chart's centre; it is created in onCreateView,
     * which therefore has to run before isTrashLearned draws a non-empty chart.
     */
    public SimpleDateFormat dateFormat;
    /**
     * Node most recently pushed or peeked while drilling; onNothingSelected keeps the drill-up
     * button visible while it is non-null.
     */
    private ReportNode drillNode = null;
    /**
     * Stack of the nodes drilled into, with the deepest on top because push and peek both work on
     * the head. Its size, not its contents, selects which tree level getNodeAt and isTrashLearned
     * read.
     */
    private final ArrayDeque<ReportNode> drillStack = new ArrayDeque<>();
    /**
     * Read from preference S62 in onCreateView. buildReportQuery treats null the same as true and
     * then uses the full direction code lists; false switches to the non-debt code lists.
     */
    private Boolean showAllCategories;
    /**
     * Top level of the report tree, rebuilt on every isTrashLearned call; with the grouped layout
     * off it stays a flat list holding one node per grouped id.
     */
    private final ArrayList<MoneyFlowFragment.ReportNode> rootNodes = new ArrayList<>();
    /**
     * Pages handed to TabsAdapter: the chart page first and the table page second, so page index 1
     * is the table.
     */
    private final ArrayList<ActivityHost> pages = new ArrayList<>();
    /**
     * Deepest tree level filled during the last load: 0 when the grouped layout is off, otherwise
     * 1 to 4. renderTable derives the row shading from it.
     */
    private int depth = 0;
    /**
     * Sum of every row amount from the last query, in minor units that MoneyFormat.fromCents
     * converts; the percentage column and both total labels are based on it.
     */
    private long total = 0;
    /**
     * Theme text size read in onCreateView and applied to the slice value labels.
     */
    private int reportTextSize;

    /**
     * One entry of the report tree: a grouped entity or one of its ancestors. For ancestors,
     * amount accumulates the amounts of all rows beneath them. color is the stored color string
     * that AppUtils.parseColor turns into the slice color.
     */
    public static class ReportNode {
        public final long id;
        public final String label;
        public String color;
        public long amount = 0;
        public final ArrayList<ReportNode> children = new ArrayList<>();

        public ReportNode(long id, String label, long amount) {
            this.id = id;
            this.label = label;
            this.amount = amount;
        }
    }

    /**
     * Returns the node with the given id from the list, appending a new zero-amount node when none
     * exists. On a hit the passed label and color are ignored, so the first row that creates an
     * ancestor fixes its label and color. Callers add amounts to the returned node themselves.
     */
    private ReportNode findOrAddNode(long id, String label, String color, ArrayList<ReportNode> parent) {
        ReportNode result = null;
        for (ReportNode cur : parent) {
            if (id == cur.id) {
                result = cur;
                break;
            }
        }
        if (result == null) {
            result = new ReportNode(id, label, 0);
            result.color = color;
            parent.add(result);
        }
        return result;
    }

    /**
     * Linear lookup by id within one level. It returns null when the id is absent, and getNodeAt
     * passes that null on to its callers.
     */
    private ReportNode findNode(ArrayList<ReportNode> parent, long id) {
        for (ReportNode cur : parent) {
            if (id == cur.id) {
                return cur;
            }
        }
        return null;
    }

    /**
     * Assembles the report SQL. T23 rows are joined to the table of the chosen report dimension
     * and summed per grouped entity, once in the selected currency column (as L18) and once in
     * L10. With the grouped layout on, three more self-joins through C19 reach up to three
     * ancestor levels so that isTrashLearned can build the tree. Each id filter is added only when
     * its id is positive, and the direction codes always limit rows to incoming or outgoing types.
     */
    private String buildReportQuery(long start, long end, long accountId, long goalId, String reportType,
            long purseId, long[] categories, ReportCurrency currentCurrency, long moneyHolderId) {

        ReportType report = ReportType.fromKey(reportType);
        StringBuilder query = new StringBuilder();
        query.append("SELECT a.* ");
        query.append(",b.").append("C8").append(" AS ").append("C27");
        query.append(",b.").append("id");//id cat
        query.append(" AS ").append("C26");
        query.append(",b.").append("C7").append(" AS ").append("C7");
        // Taking the amount column from the selected ReportCurrency lets the same query serve
        // every currency. L10 is summed alongside because isTrashLearned uses it instead when a
        // purse filter is set.
        query.append(",SUM(").append(currentCurrency.getAmountColumn() + ") AS  ").append("L18");
        query.append(",SUM(").append("L10" + ") AS  ").append("L10");

        // Ancestor names, colors and ids get a separate alias per level, so the cursor can read
        // every level of the chain by column name.
        if (isSmartGridEnabled()) {
            query.append(",k.").append("C8").append(" AS ").append("C28");// parent category
            query.append(",l.").append("C8").append(" AS ").append("C29");// grand category
            query.append(",m.").append("C8").append(" AS ").append("C30");// grand grand category

            // category colors
            query.append(",k.").append("C7").append(" AS ").append("C31");// color
            query.append(",l.").append("C7").append(" AS ").append("C32");// grand color
            query.append(",m.").append("C7").append(" AS ").append("C33");// grand grand color
            query.append(",k.").append("id").append(" AS ").append("C34");// parent id
            query.append(",l.").append("id").append(" AS ").append("C35");// grand id
            query.append(",m.").append("id").append(" AS ").append("C36");// grand grand id
        }

        query.append(" FROM ").append("T23").append(" a ");
        // The LEFT JOIN keeps rows whose dimension id has no match. Those rows come back with a
        // null name, which isTrashLearned replaces with the unknown-category label.
        query.append(" LEFT JOIN ").append(report.getTableName()).append(" b ON a.").append(report.getJoinColumn())
                .append(" = b.").append("id");

        // Each join follows C19 of the previous alias, so k, l and m climb one level at a time
        // above b; a missing ancestor leaves its columns null.
        if (isSmartGridEnabled()) {
            query.append(" LEFT JOIN ").append(report.getTableName()).append(" k ON b.").append("C19").append(" = k.")
                    .append("id");
            query.append(" LEFT JOIN ").append(report.getTableName()).append(" l ON k.").append("C19").append(" = l.")
                    .append("id");
            query.append(" LEFT JOIN ").append(report.getTableName()).append(" m ON l.").append("C19").append(" = m.")
                    .append("id");
        }

        // Both date bounds are inclusive, so a row stamped exactly at end is counted. reloadData
        // sets end to the end of the current day by default.
        query.append(" WHERE a.").append("L4").append(" >= '").append(start).append("' ");
        query.append("AND a.").append("L4").append(" <= '").append(end).append("' ");
        if (purseId > 0) {
            query.append(" AND a.").append("C46").append(" = '").append(purseId).append("' ");
        }
        if (accountId > 0) {
            // loadAccountIds is called with the chosen id and a depth of 3, and idListToSql turns
            // its result into the parenthesised list used with IN.
            String whereAccount = idListToSql(loadAccountIds(accountId, 3));
            // When an account report is shown as a tree, the chosen account may sit at any of the
            // four levels, so a row matches if its own entity or any ancestor is in the list. In
            // every other case the filter applies directly to the row's C75 column.
            if (isSmartGridEnabled()
                    && (ReportType.EXPENSE_BY_ACCOUNT.getKey().equals(reportType)
                            || ReportType.INCOME_BY_ACCOUNT.getKey().equals(reportType))) {
                query.append(" AND ((b.").append("id").append(" IN ").append(whereAccount).append(") ");
                query.append(" OR (k.").append("id").append(" IN ").append(whereAccount).append(") ");
                query.append(" OR (l.").append("id").append(" IN ").append(whereAccount).append(") ");
                query.append(" OR (m.").append("id").append(" IN ").append(whereAccount).append(") ");
                query.append(") ");
            } else {
                query.append(" AND a.").append("C75").append(" IN ").append(whereAccount).append(" ");
            }
        }
        if (moneyHolderId > 0) {
            String whereMoneyHolder = idListToSql(loadPartyIds(moneyHolderId, 3));
            // Works the same way as the account filter, but for party reports; all other report
            // types filter on the row's C83 column.
            if (isSmartGridEnabled()
                    && (ReportType.EXPENSE_BY_PARTY.getKey().equals(reportType)
                            || ReportType.INCOME_BY_PARTY.getKey().equals(reportType))) {
                query.append(" AND ((b.").append("id").append(" IN ").append(whereMoneyHolder).append(") ");
                query.append(" OR (k.").append("id").append(" IN ").append(whereMoneyHolder).append(") ");
                query.append(" OR (l.").append("id").append(" IN ").append(whereMoneyHolder).append(") ");
                query.append(" OR (m.").append("id").append(" IN ").append(whereMoneyHolder).append(") ");
                query.append(") ");
            } else {
                query.append(" AND a.").append("C83").append(" IN ").append(whereMoneyHolder).append(" ");
            }
        }
        if (goalId > 0) {
            String whereGoal = idListToSql(loadProjectIds(goalId, 3));
            // Works the same way as the account filter, but for project reports; all other report
            // types filter on the row's C42 column.
            if (isSmartGridEnabled()
                    && (ReportType.EXPENSE_BY_PROJECT.getKey().equals(reportType)
                            || ReportType.INCOME_BY_PROJECT.getKey().equals(reportType))) {
                query.append(" AND ((b.").append("id").append(" IN ").append(whereGoal).append(") ");
                query.append(" OR (k.").append("id").append(" IN ").append(whereGoal).append(") ");
                query.append(" OR (l.").append("id").append(" IN ").append(whereGoal).append(") ");
                query.append(" OR (m.").append("id").append(" IN ").append(whereGoal).append(") ");
                query.append(") ");
            } else {
                query.append(" AND a.").append("C42").append(" IN ").append(whereGoal).append(" ");
            }
        }
        if ((categories != null) && (categories.length > 0)) {
            // The ids come from B41, which is set either by a saved report or by setDrillArgument
            // when drilling into a category.
            String whereCategory = joinIds(categories);
            if (isSmartGridEnabled()
                    && (ReportType.EXPENSE_BY_CATEGORY.getKey().equals(reportType)
                            || ReportType.INCOME_BY_CATEGORY.getKey().equals(reportType))) {
                query.append(" AND ((b.").append("id").append(" IN (").append(whereCategory).append(")) ");
                query.append(" OR (k.").append("id").append(" IN (").append(whereCategory).append(")) ");
                query.append(" OR (l.").append("id").append(" IN (").append(whereCategory).append(")) ");
                query.append(" OR (m.").append("id").append(" IN (").append(whereCategory).append(")) ");
                query.append(") ");
            } else {
                query.append(" AND a.").append("C26").append(" IN (").append(whereCategory).append(") ");
            }
        } else if (ReportType.EXPENSE_BY_CATEGORY.getKey().equals(reportType)
                || ReportType.INCOME_BY_CATEGORY.getKey().equals(reportType)) {
            // Without an explicit category choice, category reports leave out entities whose L46
            // is '1', while a null L46 still counts. With the tree on, the same check applies to
            // every ancestor, so a flagged parent hides its whole subtree.
            query.append(" AND (b.").append("L46").append(" IS NULL OR b.").append("L46").append(" != '1' ) ");
            if (isSmartGridEnabled()) {
                query.append(" AND (k.").append("L46").append(" IS NULL OR k.").append("L46").append(" != '1' ) ");
                query.append(" AND (l.").append("L46").append(" IS NULL OR l.").append("L46").append(" != '1' ) ");
                query.append(" AND (m.").append("L46").append(" IS NULL OR m.").append("L46").append(" != '1' ) ");
            }
        }

        query.append(" AND a.").append("C74").append(" IN (");
        // The five income report types take the incoming direction codes; every other type,
        // including the default category report, takes the outgoing ones.
        if (ReportType.INCOME_BY_CATEGORY.getKey().equals(reportType)
                || ReportType.INCOME_BY_PARTY.getKey().equals(reportType)
                || ReportType.INCOME_BY_ACCOUNT.getKey().equals(reportType)
                || ReportType.INCOME_BY_PERSON.getKey().equals(reportType)
                || ReportType.INCOME_BY_PROJECT.getKey().equals(reportType)) {
            // Because null counts as true here, the full code list is used until the S62
            // preference has been read.
            if ((showAllCategories == null) || showAllCategories) {
                query.append(TransactionDirection.getIncomingSqlCodes());
            } else {
                query.append(TransactionDirection.getIncomingNonDebtSqlCodes());
            }
        } else {
            if ((showAllCategories == null) || showAllCategories) {
                query.append(TransactionDirection.getOutgoingSqlCodes());
            } else {
                query.append(TransactionDirection.getOutgoingNonDebtSqlCodes());
            }
        }
        query.append(") ");

        query.append(" GROUP BY ");

        // Grouping on every ancestor column as well as the entity yields one result row per entity
        // together with its ancestor chain. That is what allows isTrashLearned to add each row as
        // a separate leaf child.
        if (isSmartGridEnabled()) {
            query.append("C30").append(", ");
            query.append("C33").append(", ");
            query.append("C36").append(", ");
            query.append("C29").append(", ");
            query.append("C32").append(", ");
            query.append("C35").append(", ");
            query.append("C28").append(", ");
            query.append("C31").append(", ");
            query.append("C34").append(", ");
        }

        query.append("C27").append(", b.").append("id").append(", b.").append("C7");

        return query.toString();
    }

    /**
     * Header cell id of the column used for the last sort, or 0 before the first render.
     * renderTable compares it with the clicked column to decide whether to switch column or flip
     * the direction.
     */
    private int lastSortColumn = 0;
    /**
     * Current sort direction: ascending puts a down arrow in the header and descending an up
     * arrow.
     */
    private boolean sortAscending = true;

    /**
     * Rebuilds the whole table. It first chooses and applies the sort from the clicked column and
     * the previous one, then writes a header, one row per tree node in depth-first order with
     * indentation and shading per level, and a total row. Amount and percent share one ordering
     * because percent is derived from amount. Example: clicking amount twice after a name sort
     * gives ascending, then descending amounts.
     */
    private void renderTable(int sortColumn, String reportType) {
        // The cached table may still be null at this point, so it is fetched from the view once.
        if (tableData == null) {
            tableData = getView().findViewById(R.id.table_data);
        }
        tableData.removeAllViews();

        String titleLabel = "&nbsp;&nbsp;&nbsp;";
        String amountLabel = "&nbsp;&nbsp;&nbsp;";
        // On the first render ever, the table is sorted by name ascending whatever column was
        // passed.
        if (lastSortColumn == 0) {
            titleLabel = " &darr;";
            sortAscending = true;
            sortByColumn(R.id.category_lnk, sortAscending);
        } else if ((R.id.category_lnk == sortColumn) && (R.id.category_lnk != lastSortColumn)) {
            titleLabel = " &darr;";
            sortAscending = true;
            sortByColumn(R.id.category_lnk, sortAscending);
        } else if (((R.id.amount_lnk == sortColumn) || (R.id.percent_lnk == sortColumn))
                && (R.id.category_lnk == lastSortColumn)) {
            // Moving from the name column to amount or percent starts an ascending amount sort.
            amountLabel = " &darr;";
            sortAscending = true;
            sortByColumn(R.id.amount_lnk, sortAscending);
        } else {
            // The remaining cases repeat the last sort kind with the direction flipped: a second
            // click on the name column, or any click on amount or percent after amount or percent.
            // isTrashLearned flips sortAscending before re-rendering, so this flip restores the
            // previous direction.
            if (R.id.category_lnk == lastSortColumn) {
                sortAscending = !sortAscending;
                titleLabel = sortAscending ? " &darr;" : " &uarr;";
                sortByColumn(R.id.category_lnk, sortAscending);
            } else {
                sortAscending = !sortAscending;
                amountLabel = sortAscending ? " &darr;" : " &uarr;";
                sortByColumn(R.id.amount_lnk, sortAscending);
            }
        }
        // The percent column id is also stored; on later clicks it sorts by amount, just as the
        // amount column does.
        lastSortColumn = sortColumn;

        String typeLabel;
        // The first header names the report's dimension. Any type not listed, including both
        // category types, falls back to the category label.
        if (ReportType.EXPENSE_BY_PARTY.getKey().equals(reportType)
                || ReportType.INCOME_BY_PARTY.getKey().equals(reportType)) {
            typeLabel = getString(R.string.party);
        } else if (ReportType.EXPENSE_BY_PROJECT.getKey().equals(reportType)
                || ReportType.INCOME_BY_PROJECT.getKey().equals(reportType)) {
            typeLabel = getString(R.string.project);
        } else if (ReportType.EXPENSE_BY_ACCOUNT.getKey().equals(reportType)
                || ReportType.INCOME_BY_ACCOUNT.getKey().equals(reportType)) {
            typeLabel = getString(R.string.account);
        } else if (ReportType.EXPENSE_BY_PERSON.getKey().equals(reportType)
                || ReportType.INCOME_BY_PERSON.getKey().equals(reportType)) {
            typeLabel = getString(R.string.person);
        } else {
            typeLabel = getString(R.string.category);
        }
        typeLabel = typeLabel + titleLabel;

        // Create header row
        CellTextBuilder cb = new CellTextBuilder(getMainActivity());
        TableRow headerRow = new TableRow(getMainActivity());
        headerRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        headerRow.addView(cb.createTextView().setWrapLayout().setCenter().setId(R.id.category_lnk)
                .setText(AppUtils.fromHtml(typeLabel)).setBold().applyTextSize().setOnClickListener(this).getTextView());

        String amountCaption = getString(R.string.amount) + amountLabel;
        headerRow.addView(cb.createTextView().setWrapLayout().setCenter().setId(R.id.amount_lnk)
                .setText(AppUtils.fromHtml(amountCaption)).setBold().applyTextSize().setPadding(20, 8, 4, 8).setOnClickListener(this)
                .getTextView());

        headerRow.addView(cb.createTextView().setWrapLayout().setCenter().setId(R.id.percent_lnk).setText("%").setBold()
                .applyTextSize().setPadding(20, 8, 4, 8).setOnClickListener(this).getTextView());

        tableData.addView(headerRow);

        TableRow separatorRow = new TableRow(getMainActivity());
        separatorRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        separatorRow.addView(new SpacerBuilder(getMainActivity()).createView()
                .setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, 2, 3)
                .setBackgroundColor(Color.rgb(51, 51, 51)).setPadding(0, 0, 0, 10).getView());

        tableData.addView(separatorRow);

        // Rows are shaded by level, blending the background toward the primary color by 4% for
        // each level above the deepest. With depth 4, the first three levels get 12%, 8% and 4%
        // and the fourth level none; with depth 2 only the roots get 4%. A value of 0 means no
        // background is set.
        int level1Color =
                depth > 1 ? ColorUtils.blendARGB(
                        AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor),
                        AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary),
                        (depth - 1) * .04f) : 0;
        int level2Color =
                depth > 2 ? ColorUtils.blendARGB(
                        AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor),
                        AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary),
                        (depth - 2) * .04f) : 0;
        int level3Color =
                depth > 3 ? ColorUtils.blendARGB(
                        AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor),
                        AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary), .04f) : 0;

        // The loops walk at most four levels, which matches the deepest tree isTrashLearned
        // builds.
        for (final ReportNode level1 : rootNodes) {
            addNodeRows("", level1, cb, reportType, level1Color);

            for (final ReportNode level2 : level1.children) {
                addNodeRows("- ", level2, cb, reportType, level2Color);

                for (final ReportNode level3 : level2.children) {
                    addNodeRows(" -- ", level3, cb, reportType, level3Color);

                    for (final ReportNode level4 : level3.children) {
                        addNodeRows("  --- ", level4, cb, reportType, 0);
                    }
                }
            }
        }

        // The total row always shows 100 %, while each data row's percentage is rounded on its
        // own.
        String totalAsString = formatMoney(MoneyFormat.fromCents(total));
        TableRow totalRow = new TableRow(getMainActivity());
        totalRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        totalRow.addView(cb.createTextView().setWrapLayout().setBold().setText(getString(R.string.total_txt)).applyTextSize().getTextView());

        totalRow.addView(cb.createTextView().setWrapLayout().setEndGravity().setBold().setText(totalAsString + " " + currency)
                .applyTextSize().setPadding(20, 8, 4, 8).getTextView());

        totalRow.addView(
                cb.createTextView().setWrapLayout().setEndGravity().applyTextSize().setPadding(20, 8, 4, 8).setBold().setText("100 %")
                        .getTextView());

        tableData.addView(totalRow);

        TableRow footerRow = new TableRow(getMainActivity());
        footerRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        footerRow.addView(new SpacerBuilder(getMainActivity()).createView()
                .setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, 1, 3)
                .setBackgroundColor(Color.rgb(51, 51, 51)).getView());

        tableData.addView(footerRow);
    }

    /**
     * Applies one comparator to every level of the tree, either by label using String.compareTo
     * (which is case-sensitive) or by amount, in the given direction. Any other column id leaves
     * the order unchanged.
     */
    private void sortByColumn(int colId, final boolean ascending) {
        if (R.id.category_lnk == colId) {
            sortNodes(new Comparator<ReportNode>() {
                @Override
                public int compare(ReportNode arg0, ReportNode arg1) {
                    return ascending ? arg0.label.compareTo(arg1.label) : arg1.label.compareTo(arg0.label);
                }
            });
        } else if (R.id.amount_lnk == colId) {
            sortNodes(new Comparator<ReportNode>() {
                @Override
                public int compare(ReportNode arg0, ReportNode arg1) {
                    return ascending ? Long.compare(arg0.amount, arg1.amount)
                            : Long.compare(arg1.amount, arg0.amount);
                }
            });
        }
    }

    /**
     * Opens JournalListFragment with a MoneyRecord used as search criteria. The report's date
     * range goes into targetId and position, and its goal, account and purse filters into their
     * field pairs. The field pair matching the report dimension is then overwritten with the
     * clicked node's id and label.
     */
    private void openEntityDetail(long id, String name, String reportType) {
        Bundle reportArgs = getArguments();

        // These defaults match reloadData: the start of the current month to the end of today.
        long start = reportArgs.getLong("B5",
                AppUtils.startOfMonth(System.currentTimeMillis()));
        long end = reportArgs.getLong("B6", AppUtils.endOfDay(System.currentTimeMillis()));
        long goalId = reportArgs.getLong("B10", 0);
        long accountId = reportArgs.getLong("B14", 0);
        long purseId = reportArgs.getLong("B8", 0);

        MoneyRecord search = new MoneyRecord();
        search.targetId = start;
        search.position = end;
        search.isHidden = true;

        // Set the transaction selection criteria based on the entered data on the report

        if (goalId > 0) {
            search.time = goalId;
            search.type = reportArgs.getString("B11");
        }

        if (accountId > 0) {
            search.count = accountId;
            search.uuid = reportArgs.getString("B15");
        }

        if (purseId > 0) {
            search.purseId = purseId;
            search.payee = reportArgs.getString("B9");
        }

        // Later assignments win, so for project and account reports the clicked node replaces the
        // goal or account filter copied above.
        if (ReportType.EXPENSE_BY_PARTY.getKey().equals(reportType)
                || ReportType.INCOME_BY_PARTY.getKey().equals(reportType)) {
            search.sourceId = id;
            search.note = name;
        } else if (ReportType.EXPENSE_BY_PROJECT.getKey().equals(reportType)
                || ReportType.INCOME_BY_PROJECT.getKey().equals(reportType)) {
            search.time = id;
            search.type = name;
        } else if (ReportType.EXPENSE_BY_ACCOUNT.getKey().equals(reportType)
                || ReportType.INCOME_BY_ACCOUNT.getKey().equals(reportType)) {
            search.count = id;
            search.uuid = name;
        } else if (ReportType.EXPENSE_BY_PERSON.getKey().equals(reportType)
                || ReportType.INCOME_BY_PERSON.getKey().equals(reportType)) {
            search.accountId = id;
            search.categoryName = name;
        } else {
            // Category is lowest denominator
            search.version = id;
            search.tag = name;
        }

        getMainActivity().navigate(JournalListFragment.class, true, search);
    }

    /**
     * Navigates to the screen class matching the report dimension: PartyFragment,
     * ProjectFormFragment, AccountEditorFragment, FamilyEditFragment, or CategoryEditor for any
     * other type. It passes a MoneyRecord that carries only the clicked id. A long press on a
     * row's label calls it.
     */
    private void openTransactionList(long id, String reportType) {
        MoneyRecord editing = new MoneyRecord();
        editing.id = id;
        if (ReportType.EXPENSE_BY_PARTY.getKey().equals(reportType)
                || ReportType.INCOME_BY_PARTY.getKey().equals(reportType)) {
            getMainActivity().navigate(PartyFragment.class, true, editing);
        } else if (ReportType.EXPENSE_BY_PROJECT.getKey().equals(reportType)
                || ReportType.INCOME_BY_PROJECT.getKey().equals(reportType)) {
            getMainActivity().navigate(ProjectFormFragment.class, true, editing);
        } else if (ReportType.EXPENSE_BY_ACCOUNT.getKey().equals(reportType)
                || ReportType.INCOME_BY_ACCOUNT.getKey().equals(reportType)) {
            getMainActivity().navigate(AccountEditorFragment.class, true, editing);
        } else if (ReportType.EXPENSE_BY_PERSON.getKey().equals(reportType)
                || ReportType.INCOME_BY_PERSON.getKey().equals(reportType)) {
            getMainActivity().navigate(FamilyEditFragment.class, true, editing);
        } else {
            getMainActivity().navigate(CategoryEditor.class, true, editing);
        }
    }

    /**
     * Runs FlipAnimation on the two buttons' shared parent. swapViews is called first when front
     * is GONE, so the flip direction depends on which button is currently showing.
     */
    private void animateToggle(View front, View back) {
        FlipAnimation flip = new FlipAnimation(front, back);
        if (front.getVisibility() == View.GONE) {
            flip.swapViews();
        }
        ((View) front.getParent()).startAnimation(flip);
    }

    /**
     * Creates the chart and table page fragments, points both back at this report and hands them
     * to a TabsAdapter. Each page change updates the dots and saves the page index to preference
     * S63, which onViewCreated restores. The page count of 2 passed to the dot helpers has to
     * match the two pages added here.
     */
    private void setupPager(View rootView) {
        sumFragment = new MoneyFlowChartFragment();
        sumFragment.setReport(this);

        percentFragment = new MoneyFlowTableFragment();
        percentFragment.setReport(this);

        pages.clear();
        pages.add(sumFragment);
        pages.add(percentFragment);

        viewPager = rootView.findViewById(R.id.viewpager);

        TabsAdapter adapter = new TabsAdapter(this, getChildFragmentManager(), pages);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pageNumber) {
                AppUtils.updatePageDots(getActivity(), pageIndicators, pageNumber, 2);
                BaseActivity.getDefaultPrefs().edit().putInt("S63",
                        pageNumber).apply();
            }
        });

    }

    /**
     * Sorts from the deepest level upward and finishes with the roots. The raw Comparator is only
     * ever applied to ReportNode lists.
     */
    private void sortNodes(Comparator comparator) {
        for (ReportNode node1 : rootNodes) {
            for (ReportNode node2 : node1.children) {
                for (ReportNode node3 : node2.children) {
                    Collections.sort(node3.children, comparator);
                }
                Collections.sort(node2.children, comparator);
            }
            Collections.sort(node1.children, comparator);
        }
        Collections.sort(rootNodes, comparator);
    }

    /**
     * Adds one data row followed by a thin spacer row. A long press on the label opens the
     * entity's screen through openTransactionList; a long press on the amount or percent opens the
     * filtered journal through openEntityDetail.
     */
    private void addNodeRows(String indent, final ReportNode node, CellTextBuilder cb, final String reportType,
            int backgroundColor) {
        String amountAsString = formatMoney(MoneyFormat.fromCents(node.amount));

        TableRow row = new TableRow(getMainActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        row.addView(
                cb.createTextView().setWrapLayout().setText(indent + node.label).applyTextSize().setClickable()
                        .setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                openTransactionList(node.id, reportType);
                                return true;
                            }
                        }).getTextView());

        row.addView(cb.createTextView().setWrapLayout().setEndGravity().setText(amountAsString + " " + currency).applyTextSize()
                .setPadding(20, 8, 4, 8)
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        openEntityDetail(node.id, node.label, reportType);
                        return true;
                    }
                }).getTextView());

        // Computes the share of the grand total with three decimals, rounded half up. For example,
        // 2500 of a 10000 total gives 2500*100/10000 = 25.000 before formatMoney. A total of zero
        // or less skips the division, which would throw ArithmeticException on zero.
        String percentAsString = total > 0 ? formatMoney(BigDecimal.valueOf(node.amount)
                .multiply(new BigDecimal(100)).divide(BigDecimal.valueOf(total), 3, BigDecimal.ROUND_HALF_UP)) + " %"
                : "0.00 %";
        row.addView(cb.createTextView().setWrapLayout().setEndGravity().setText(percentAsString).applyTextSize().setPadding(20, 8, 4, 8)
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        openEntityDetail(node.id, node.label, reportType);
                        return true;
                    }
                }).getTextView());
        // 0 is the no-shading value from renderTable, so those rows keep the table background.
        if (backgroundColor != 0) {
            row.setBackgroundColor(backgroundColor);
        }
        tableData.addView(row);

        TableRow spacerRow = new TableRow(getMainActivity());
        spacerRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        SpacerBuilder spacer = new SpacerBuilder(getMainActivity());
        spacerRow.addView(spacer.createView().setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, 1, 3)
                .setBackgroundColor(Color.rgb(51, 51, 51)).getView());
        tableData.addView(spacerRow);
    }

    @Override
    protected void openFilter() {
        MoneyFlowFilterDialog.newInstance(MoneyFlowFragment.this).show(getMainActivity().getSupportFragmentManager(),
                MoneyFlowFilterDialog.class.getName());
    }

    @Override
    public SavedReportKind getReportType() {
        return SavedReportKind.MONEY_FLOW;
    }

    @Override
    protected void reloadData() {
        final Bundle reportArgs = getArguments();

        reportArgs.putLong("B5", AppUtils.startOfMonth(System.currentTimeMillis()));
        reportArgs.putLong("B6", AppUtils.endOfDay(System.currentTimeMillis()));
        reportArgs.putString("B7", ReportType.EXPENSE_BY_CATEGORY.getKey());
        reportArgs.putString("B54", ReportCurrency.BASE.getKey());

        applySavedSelection(reportArgs);

        long reportId = reportArgs.getLong("B39", 0);
        // A positive B39 selects a stored report whose settings replace the defaults written
        // above.
        if (reportId > 0) {
            Cursor c = queryReports(reportId);

            if (c != null) {
                // Only the first row is read, and the cursor is closed once every argument has
                // been copied.
                c.moveToFirst();

                reportArgs.putLong("B5",
                        DateBehavior.resolveStart(c.getString(c.getColumnIndex("C9")), c.getLong(c.getColumnIndex("L5"))));

                reportArgs.putLong("B6",
                        DateBehavior.resolveEnd(c.getString(c.getColumnIndex("C9")), c.getLong(c.getColumnIndex("L6"))));

                reportArgs.putString("B7", c.getString(c.getColumnIndex("L20")));
                reportArgs.putString("B54", c.getString(c.getColumnIndex("M26")));

                long categoryId = c.getLong(c.getColumnIndex("C26"));
                if (categoryId > 0) {
                    // A saved category becomes a single-element B41/B42 pair, the same shape
                    // setDrillArgument writes.
                    reportArgs.putLongArray("B41", new long[] { categoryId });
                    reportArgs.putStringArray("B42",
                            new String[] { c.getString(c.getColumnIndex("C27")) });
                }

                // Each filter id is written together with its display name, and only when the id
                // is positive; otherwise the Bundle's current value for that key is left in place.
                long personId = c.getLong(c.getColumnIndex("C83"));
                if (personId > 0) {
                    reportArgs.putLong("B31", personId);
                    reportArgs.putString("B32",
                            c.getString(c.getColumnIndex("C87")));
                }

                long goalId = c.getLong(c.getColumnIndex("C42"));
                if (goalId > 0) {
                    reportArgs.putLong("B10", goalId);
                    reportArgs.putString("B11", c.getString(c.getColumnIndex("C45")));
                }

                long purseId = c.getLong(c.getColumnIndex("C46"));
                if (purseId > 0) {
                    reportArgs.putLong("B8", purseId);
                    reportArgs.putString("B9", c.getString(c.getColumnIndex("C47")));
                }

                long accountId = c.getLong(c.getColumnIndex("C75"));
                if (accountId > 0) {
                    reportArgs.putLong("B14", accountId);
                    reportArgs.putString("B15", c.getString(c.getColumnIndex("C76")));
                }

                c.close();
            }
        }
    }

    @Override
    public boolean needsReload() {
        return true;
    }

    /**
     * Empties the drill stack without touching the filter arguments or reloading, so the next load
     * charts the roots while the query keeps its current filters.
     */
    public void clearDrillStack() {
        drillStack.clear();
    }

    /**
     * Chooses percent or plain decimal labels to match the chart's current mode. It needs chart
     * data, so it is only called after setData or on a non-empty chart.
     */
    public void applyValueFormatter() {
        if (pieChart.isUsePercentValuesEnabled()) {
            pieChart.getData().setValueFormatter(new PercentFormatter());
        } else {
            pieChart.getData().setValueFormatter(new DecimalValueFormatter());
        }
    }

    /**
     * Waits until both page views have been registered before looking up the table and chart. It
     * then configures the pie chart, binds the sum and percent buttons and loads the data. Each
     * later setPageView call repeats this setup and reload.
     */
    public void initChart() {
        if ((sumView != null) && (percentView != null)) {
            tableData = getView().findViewById(R.id.table_data);

            pieChart = getView().findViewById(R.id.chart);
            pieChart.setOnChartValueSelectedListener(this);

            pieChart.getDescription().setEnabled(false);

            pieChart.setUsePercentValues(true);

            pieChart.setHoleColor(Color.TRANSPARENT);
            pieChart.setHoleRadius(60f);

            pieChart.setDrawCenterText(true);
            pieChart.setDrawHoleEnabled(true);

            pieChart.setBackgroundColor(Color.TRANSPARENT);

            pieChart.setRotationAngle(0);
            pieChart.setRotationEnabled(true);

            pieChart.setNoDataText(getString(R.string.no_data_found));

            pieChart.animateXY(1800, 1800);

            // The default currency text comes from preference K7 and is used whenever no purse or
            // non-base currency overrides it.
            defaultCurrency = getMainActivity().getAppPrefs().getString("K7", "");

            getView().findViewById(R.id.sum_btn).setOnClickListener(this);
            getView().findViewById(R.id.percent_btn).setOnClickListener(this);

            textColor = AppUtils.getThemeColor(getActivity().getTheme(), android.R.attr.editTextColor);

            pieChart.getLegend().setTextColor(textColor);
            pieChart.setCenterTextColor(textColor);
            pieChart.getLegend()
                    .setTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(),
                            R.attr.handyReportTextSize));
            isTrashLearned();
        }
    }

    /**
     * Maps a slice index to its tree node by looking up the node id stored as the slice's data in
     * the level that matches the drill depth: the roots at depth 0, otherwise the chain of first
     * children below the first root. It returns null for an index beyond the slices or that level,
     * for a slice without data, or for a drill depth above 3.
     */
    public ReportNode getNodeAt(int index) {
        ReportNode reportNode = null;
        if (index < pieEntries.size()) {
            PieEntry pe = pieEntries.get(index);
            if (pe.getData() != null) {
                if (drillStack.size() == 0) {
                    if (index < rootNodes.size()) {
                        reportNode = findNode(rootNodes,
                                Long.valueOf("" + pe.getData()));
                    }
                } else {
                    if (drillStack.size() == 1) {
                        if (index < rootNodes.get(0).children.size()) {
                            reportNode = findNode(rootNodes.get(0).children,
                                    Long.valueOf("" + pe.getData()));
                        }
                    } else if (drillStack.size() == 2) {
                        if (index < rootNodes.get(0).children.get(0).children.size()) {
                            reportNode = findNode(rootNodes.get(0).children.get(0).children,
                                    Long.valueOf("" + pe.getData()));
                        }
                    } else if (drillStack.size() == 3) {
                        if (index < rootNodes.get(0).children.get(0).children.get(0).children.size()) {
                            reportNode = findNode(rootNodes.get(0).children.get(0).children.get(0).children,
                                    Long.valueOf("" + pe.getData()));
                        }
                    }
                }
            }
        }

        return reportNode;
    }

    @Override
    public void isTrashLearned() {
        rootNodes.clear();
        depth = 0;
        total = 0;
        currency = defaultCurrency;

        if (pieChart == null) {
            openSettings();
        } else {
            final TextView details = getView().findViewById(R.id.details);
            details.setText("");

            final Bundle reportArgs = getArguments();

            long start = reportArgs.getLong("B5",
                    AppUtils.startOfMonth(System.currentTimeMillis()));
            long end = reportArgs.getLong("B6", AppUtils.endOfDay(System.currentTimeMillis()));
            long accountId = reportArgs.getLong("B14", 0);
            long purseId = reportArgs.getLong("B8", 0);
            long[] categories = reportArgs.getLongArray("B41");
            long goalId = reportArgs.getLong("B10", 0);
            long moneyHolderId = reportArgs.getLong("B31", 0);
            String reportType = reportArgs.getString("B7",
                    ReportType.EXPENSE_BY_CATEGORY.getKey());
            String currencyAsString = reportArgs.getString("B54", ReportCurrency.BASE.getKey());

            // With a purse filter, the currency text is the B9 string stored with that filter, or
            // ERR when it is absent. Otherwise a non-base currency takes its text from preference
            // K55.
            if (purseId > 0) {
                currency = reportArgs.getString("B9", "ERR");
            } else if (!ReportCurrency.BASE.getKey().equals(currencyAsString)) {

                // Get map of preferences
                Map<String, ?> mapPref = getMainActivity().getAppPrefs().getAll();

                currency = (String) mapPref.get("K55");
            }

            final SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();

            String query = buildReportQuery(start, end, accountId, goalId, reportType, purseId, categories,
                    ReportCurrency.fromKey(currencyAsString), moneyHolderId);

            // No bind arguments are passed because every value has already been written into the
            // query text.
            final Cursor c = db.rawQuery(query, new String[] {});
            pieEntries = new ArrayList<>();
            sliceColors = new ArrayList<>();

            boolean showSmartGrid = isSmartGridEnabled();

            // The drill buttons are re-bound on every load, which replaces their previous
            // listeners.
            bindDrillUpButton(getView());
            bindDrillDownButton(getView());

            if ((c != null) && (c.getCount() > 0)) {

                while (c.moveToNext()) {
                    String categoryName = c.getString(c.getColumnIndex("C27"));
                    long categoryId = c.getLong(c.getColumnIndex("C26"));
                    long amountUsd = c.getLong(c.getColumnIndex("L10"));
                    long amountHandy = c.getLong(c.getColumnIndex("L18"));
                    // L10 is used when a purse filter is set and the selected currency sum
                    // otherwise, matching the two sums in buildReportQuery.
                    long amount = purseId > 0 ? amountUsd : amountHandy;

                    if ((categoryName == null) || "".equals(categoryName)) {
                        categoryName = getString(R.string.unknown_report_category);
                    }

                    // Each row adds to the total exactly once, so the ancestor sums built below
                    // are never counted twice.
                    this.total += amount;

                    ReportNode newNode = new ReportNode(categoryId, categoryName, amount);
                    newNode.color = c.getString(c.getColumnIndex("C7"));

                    // Generate nodes and update totals
                    if (showSmartGrid) {
                        // great-grandparent (m)
                        String category3Name = c.getString(c.getColumnIndex("C30"));
                        String category3Color = c.getString(c.getColumnIndex("C33"));
                        long category3Id = c.getLong(c.getColumnIndex("C36"));
                        // grandparent (l)
                        String category2Name = c.getString(c.getColumnIndex("C29"));
                        String category2Color = c.getString(c.getColumnIndex("C32"));
                        long category2Id = c.getLong(c.getColumnIndex("C35"));
                        // parent (k)
                        String category1Name = c.getString(c.getColumnIndex("C28"));
                        String category1Color = c.getString(c.getColumnIndex("C31"));
                        long category1Id = c.getLong(c.getColumnIndex("C34"));

                        // Tree placement depends on which ancestor ids are non-zero. A parent
                        // alone puts the parent at the root with the row beneath it (depth 2); a
                        // parent and grandparent give three levels; all three give four. Every
                        // ancestor receives the row's amount, and the row itself is added as a new
                        // leaf. Example: Fuel 3000 with parent Car and no grandparent adds 3000 to
                        // root Car and a Fuel child of 3000.
                        if ((category3Id == 0) && (category2Id == 0) && (category1Id > 0)) {

                            ReportNode reportNode = findOrAddNode(category1Id, category1Name, category1Color, rootNodes);

                            depth = Math.max(depth, 2);
                            reportNode.amount += amount;
                            reportNode.children.add(newNode);

                        } else if ((category3Id == 0) && (category2Id > 0) && (category1Id > 0)) {
                            ReportNode node2 = findOrAddNode(category2Id, category2Name, category2Color, rootNodes);
                            ReportNode node1 = findOrAddNode(category1Id, category1Name, category1Color, node2.children);

                            depth = Math.max(depth, 3);

                            node2.amount += amount;
                            node1.amount += amount;
                            node1.children.add(newNode);

                        } else if ((category3Id > 0) && (category2Id > 0) && (category1Id > 0)) {
                            ReportNode node3 = findOrAddNode(category3Id, category3Name, category3Color, rootNodes);
                            ReportNode node2 = findOrAddNode(category2Id, category2Name, category2Color, node3.children);
                            ReportNode node1 = findOrAddNode(category1Id, category1Name, category1Color, node2.children);

                            depth = Math.max(depth, 4);

                            node3.amount += amount;
                            node2.amount += amount;
                            node1.amount += amount;

                            node1.children.add(newNode);
                        } else {
                            // Rows without a parent, or with any other mix of ancestor ids, are
                            // merged into a root node by their own id, so repeated ids add up.
                            ReportNode oldNode = findOrAddNode(newNode.id, newNode.label, newNode.color,
                                    rootNodes);
                            oldNode.amount += amount;
                            depth = Math.max(depth, 1);
                        }
                    } else {
                        // With the grouped layout off, the list stays flat and depth stays 0, so
                        // renderTable shades no rows.
                        ReportNode oldNode = findOrAddNode(newNode.id, newNode.label, newNode.color, rootNodes);
                        oldNode.amount += amount;
                    }
                }
                c.close();
            }
            // sortAscending is flipped first because renderTable flips it again when the same
            // column is passed, so the table keeps its previous order across reloads.
            if (lastSortColumn != 0) {
                sortAscending = !sortAscending;
                renderTable(lastSortColumn, reportType);
            } else {
                renderTable(R.id.category_lnk, reportType);
            }

            ((TextView) getView().findViewById(R.id.total))
                    .setText(getString(R.string.total_lbl) + " " + formatMoney(MoneyFormat.fromCents(this.total)) + " "
                            + currency);

            // Picks the level to chart: the roots when the drill stack is empty, otherwise the
            // chain of first children below the first root, one step per stack entry up to three.
            // When the roots, or the first-child path leading to the wanted level, are empty, the
            // roots are kept.
            int rootSize = rootNodes.size();
            ArrayList<ReportNode> displayNodes = rootNodes;
            boolean isDrilledDown = true;
            if (drillStack.size() == 0) {
                // a single root with children keeps the root level on the chart
                if (rootSize == 1 && rootNodes.get(0).children.size() > 0) {
                    isDrilledDown = false;
                }
            }
            if (isDrilledDown == true) {
                if (drillStack.size() == 1) {
                    if (rootSize > 0) {
                        displayNodes = rootNodes.get(0).children;
                    }
                } else if (drillStack.size() == 2) {
                    if (rootSize > 0) {
                        if (rootNodes.get(0).children.size() > 0) {
                            displayNodes = rootNodes.get(0).children.get(0).children;
                        }
                    }
                } else if (drillStack.size() == 3) {
                    if (rootSize > 0) {
                        if (rootNodes.get(0).children.size() > 0 && rootNodes.get(0).children.get(0).children.size() > 0) {
                            displayNodes = rootNodes.get(0).children.get(0).children.get(0).children;
                        }
                    }
                }
            }

            int size = displayNodes.size();
            if (size > 0) {
                // Sorts the charted level in place, ascending by amount. renderTable re-sorts
                // before every render, so the table order does not depend on this.
                Collections.sort(displayNodes, new Comparator<MoneyFlowFragment.ReportNode>() {
                    @Override
                    public int compare(final MoneyFlowFragment.ReportNode object1, final MoneyFlowFragment.ReportNode object2) {
                        if (object1.amount == object2.amount) {
                            return 0;
                        } else if (object1.amount > object2.amount) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                });

                // Alternate the smallest and largest slices
                int count = 0;
                // Interleaves the smallest and largest slices. With five nodes a1..a5 in ascending
                // order, display is 5/2+1 = 3 and the order becomes a1, a5, a2, a4, a3. The bottom
                // >= display check stops the tail once it meets the head, so every node is added
                // exactly once, whatever the size.
                int display = size / 2 + 1;
                int bottom = size - 1;

                while (count < display) {
                    // top up
                    ReportNode node = displayNodes.get(count);
                    // sliceColors and pieEntries are appended in step, so color i belongs to slice
                    // i; the node id goes into the entry's data for getNodeAt.
                    sliceColors.add(AppUtils.parseColor(node.color));

                    BigDecimal bigDecimal = MoneyFormat.fromCents(node.amount);
                    pieEntries.add(new PieEntry(bigDecimal.floatValue(), node.label, node.id));

                    if (bottom >= display) {
                        // bottom up
                        node = displayNodes.get(bottom);
                        sliceColors.add(AppUtils.parseColor(node.color));

                        bigDecimal = MoneyFormat.fromCents(node.amount);
                        pieEntries.add(new PieEntry(bigDecimal.floatValue(), node.label, node.id));
                        bottom--;
                    }
                    count++;
                }
            }
            PieDataSet dataSet = new PieDataSet(pieEntries, "");

            dataSet.setColors(sliceColors);

            PieData data = new PieData(dataSet);
            data.setValueTextSize(reportTextSize);
            // An empty result clears the chart so that its no-data text shows; the table above has
            // still been rendered with only its total row.
            if (pieEntries.size() == 0) {
                pieChart.clear();
            } else {
                pieChart.setData(data);
                data.setValueTextColor(textColor);
                applyValueFormatter();

                StringBuilder centerText = new StringBuilder();
                // The centre text shows the date range, plus the B15 account name when an account
                // filter is set; selecting a slice replaces it.
                centerText.append(dateFormat.format(new Date(start))).append("\n")
                        .append(dateFormat.format(new Date(end)));

                if (accountId > 0) {
                    centerText.append("\n").append(reportArgs.getString("B15", "ERROR"));
                }

                pieChart.setCenterText(centerText.toString());

                pieChart.invalidate();

                tableData.invalidate();
            }
        }
    }

    /**
     * Writes the drilled node as the filter for the report's dimension, so the next query returns
     * only that entity and, with the grouped layout, its descendants. Person report types have no
     * branch here, so drilling leaves their arguments unchanged.
     */
    public void setDrillArgument(long id, String node) {
        String reportType = getArguments().getString("B7",
                ReportType.EXPENSE_BY_CATEGORY.getKey());

        if (ReportType.EXPENSE_BY_CATEGORY.getKey().equals(reportType)
                || ReportType.INCOME_BY_CATEGORY.getKey().equals(reportType)) {

            long[] catIds = { id };
            getArguments().putLongArray("B41", catIds);

            String[] catNames = { node };
            getArguments().putStringArray("B42", catNames);

        } else if (ReportType.EXPENSE_BY_ACCOUNT.getKey().equals(reportType)
                || ReportType.INCOME_BY_ACCOUNT.getKey().equals(reportType)) {

            getArguments().putLong("B14", id);
            getArguments().putString("B15", node);

        } else if (ReportType.EXPENSE_BY_PARTY.getKey().equals(reportType)
                || ReportType.INCOME_BY_PARTY.getKey().equals(reportType)) {

            getArguments().putLong("B31", id);
            getArguments().putString("B32", node);

        } else if (ReportType.EXPENSE_BY_PROJECT.getKey().equals(reportType)
                || ReportType.INCOME_BY_PROJECT.getKey().equals(reportType)) {

            getArguments().putLong("B10", id);
            getArguments().putString("B11", node);
        }
    }

    /**
     * Each page reports its view here; the flag picks which slot it fills, and initChart goes
     * ahead once both slots are set.
     */
    public void setPageView(boolean showBtc, View pageView) {
        if (showBtc) {
            sumView = pageView;
        } else {
            percentView = pageView;
        }
        initChart();
    }

    /**
     * At depth 1, going up clears the stack, removes the dimension's filter arguments and hides
     * both drill buttons. At greater depths it pops one level and re-applies the filter of the new
     * top node. In both cases the highlight is cleared and the report reloads; with an empty stack
     * a click only resets selectedIndex.
     */
    public void bindDrillUpButton(final View pageView) {
        pageView.findViewById(R.id.drill_up).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                if (drillStack.size() == 1) {
                    // Leaving the first level removes the filter instead of writing one, which
                    // returns the report to its unfiltered state.
                    drillStack.clear();

                    final String reportType = getArguments().getString("B7",
                            ReportType.EXPENSE_BY_CATEGORY.getKey());

                    if (ReportType.EXPENSE_BY_CATEGORY.getKey().equals(reportType)
                            || ReportType.INCOME_BY_CATEGORY.getKey().equals(reportType)) {
                        getArguments().remove("B41");
                        getArguments().remove("B42");
                    } else if (ReportType.EXPENSE_BY_ACCOUNT.getKey().equals(reportType)
                            || ReportType.INCOME_BY_ACCOUNT.getKey().equals(reportType)) {
                        getArguments().remove("B14");
                        getArguments().remove("B15");
                    } else if (ReportType.EXPENSE_BY_PARTY.getKey().equals(reportType)
                            || ReportType.INCOME_BY_PARTY.getKey().equals(reportType)) {
                        getArguments().remove("B31");
                        getArguments().remove("B32");
                    } else if (ReportType.EXPENSE_BY_PROJECT.getKey().equals(reportType)
                            || ReportType.INCOME_BY_PROJECT.getKey().equals(reportType)) {
                        getArguments().remove("B10");
                        getArguments().remove("B11");
                    }

                    ((RelativeLayout) (v.getParent().getParent())).findViewById(R.id.drill_up).setVisibility(View.GONE);
                    ((RelativeLayout) (v.getParent().getParent())).findViewById(R.id.drill_down).setVisibility(View.GONE);
                    pieChart.highlightValue(null);
                    isTrashLearned();

                } else if (drillStack.size() > 1) {
                    drillStack.pop();
                    // After the pop, the new top is the node one level up, and writing its filter
                    // back widens the query by one level.
                    drillNode = drillStack.peek();

                    setDrillArgument(drillNode.id, drillNode.label);

                    ((RelativeLayout) (v.getParent().getParent())).findViewById(R.id.drill_up)
                            .setVisibility(View.VISIBLE);
                    ((RelativeLayout) (v.getParent().getParent())).findViewById(R.id.drill_down).setVisibility(View.GONE);
                    pieChart.highlightValue(null);
                    isTrashLearned();
                }
                selectedIndex = -1;
            }
        });
    }

    /**
     * Acts only when a slice is selected and maps to a node. The node is pushed, becomes the
     * filter through setDrillArgument, and the report reloads one level deeper. selectedIndex is
     * reset either way, so another click does nothing until a new slice is selected.
     */
    public void bindDrillDownButton(final View pageView) {
        pageView.findViewById(R.id.drill_down).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                if (selectedIndex > -1) {
                    drillNode = getNodeAt(selectedIndex);
                    if (drillNode != null) {
                        drillStack.push(drillNode);
                        setDrillArgument(drillNode.id, drillNode.label);

                        ((RelativeLayout) (v.getParent().getParent())).findViewById(R.id.drill_up)
                                .setVisibility(View.VISIBLE);
                        ((RelativeLayout) (v.getParent().getParent())).findViewById(R.id.drill_down).setVisibility(View.GONE);
                        pieChart.highlightValue(null);
                        isTrashLearned();
                    }
                    selectedIndex = -1;
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        onViewTouched(v);
        int viewId = v.getId();
        if ((viewId == R.id.percent_btn) || (viewId == R.id.sum_btn)) {
            if (!pieChart.isEmpty()) {
                animateToggle(getView().findViewById(R.id.sum_btn), getView().findViewById(R.id.percent_btn));

                pieChart.setUsePercentValues(!pieChart.isUsePercentValuesEnabled());
                applyValueFormatter();
                pieChart.invalidate();
            }

        } else if ((viewId == R.id.category_lnk) || (viewId == R.id.amount_lnk) || (viewId == R.id.percent_lnk)) {
            String reportType = getArguments().getString("B7",
                    ReportType.EXPENSE_BY_CATEGORY.getKey());
            renderTable(viewId, reportType);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.report_money_flow_main, container, false);

        SharedPreferences sharedPref = BaseActivity.getDefaultPrefs();
        String loadedDateTimeFormat = sharedPref.getString("S12", "dd/MM/yyyy HH:mm");
        String dateTimeFormat = loadedDateTimeFormat.replace("yyyy", "yy");
        dateFormat = new SimpleDateFormat(dateTimeFormat, AppUtils.getCurrentLocale());

        showAllCategories = sharedPref.getBoolean("S62", false);

        reportTextSize = AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize);

        if (!getMainActivity().isRestoringState()) {
            reloadData();
        }

        return result;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (viewPager.getCurrentItem() == 1) {
            percentFragment.onMenuVisible(hidden);
        } else {
            sumFragment.onMenuVisible(hidden);
        }

        if (!hidden && (pieChart != null) && isAdded() && (getMainActivity() != null)) {
            isTrashLearned();
        }
    }

    @Override
    public void onNothingSelected() {
        ((TextView) getView().findViewById(R.id.details)).setText("");
        selectedIndex = -1;
        if (drillNode != null) {
            getView().findViewById(R.id.drill_up).setVisibility(View.VISIBLE);
        }
        getView().findViewById(R.id.drill_down).setVisibility(View.GONE);
    }

    @Override
    public void onValueSelected(Entry entry, Highlight h) {
        getMainActivity().hapticFeedback(pieChart);
        PieData data = pieChart.getData();
        IPieDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
        // h.getX() is the slice index within the data set, which follows the order in which
        // pieEntries was filled.
        final PieEntry pieEntry = set.getEntryForIndex((int) h.getX());
        String category = pieEntry.getLabel();

        ((TextView) getView().findViewById(R.id.details))
                .setText(category + " - " + MoneyFormat.formatMoneyText("" + entry.getY()) + " " + currency);
        if (entry != null) {
            int index = (int) h.getX();
            selectedIndex = index;
            if (pieEntries.size() > index) {
                BigDecimal amount = BigDecimal.valueOf(entry.getY());
                String line = pieEntries.get(index).getLabel() + "\n" + MoneyFormat.formatMoneyAmount(amount);
                pieChart.setCenterText(line);
                if (drillStack.size() > 0) {
                    getView().findViewById(R.id.drill_up).setVisibility(View.VISIBLE);
                }
                ReportNode rn = getNodeAt(index);
                if ((rn != null) && (rn.children.size() > 0)) {
                    getView().findViewById(R.id.drill_down).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.drill_down).setVisibility(View.GONE);
                }
            } else {
                pieChart.setCenterText("");
                getView().findViewById(R.id.drill_up).setVisibility(View.GONE);
                getView().findViewById(R.id.drill_down).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPager(view);

        // Builds the page dots and restores the last page from S63; setupPager has to run first
        // because it assigns viewPager.
        pageIndicators = AppUtils.createPageDots(getActivity(), view, 2);
        int pageNumber = BaseActivity.getDefaultPrefs().getInt("S63", 0);
        viewPager.setCurrentItem(pageNumber);
        AppUtils.updatePageDots(getActivity(), pageIndicators, pageNumber, 2);
    }

    /**
     * An empty Bundle is attached at construction, so getArguments() returns a Bundle for the
     * filter keys even before any filter is set.
     */
    public MoneyFlowFragment() {

        setArguments(new Bundle());
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.main_menu_money_flow);
    }

    /**
     * Currency text appended to every amount; it is reset to defaultCurrency at each load and may
     * then be overridden.
     */
    public String currency;
    public String defaultCurrency;
    public int textColor;

    /**
     * Set through setPageView; initChart proceeds only once this and percentView are both
     * non-null.
     */
    private View sumView;

    private View percentView;

    /**
     * Null until initChart runs; isTrashLearned checks it to choose between loading and
     * openSettings.
     */
    public PieChart pieChart;

    private TableLayout tableData;

    private ViewPager viewPager;

    private ArrayList<ImageView> pageIndicators;

    private MoneyFlowChartFragment sumFragment;

    private MoneyFlowTableFragment percentFragment;

    /**
     * Slices of the current chart, in the interleaved order; highlight indexes from the chart
     * refer to this list.
     */
    private ArrayList<PieEntry> pieEntries = new ArrayList<>();

    private ArrayList<Integer> sliceColors = new ArrayList<>();

    /**
     * Index of the highlighted slice, or -1 when none is selected; the drill-down button uses it.
     */
    private int selectedIndex = -1;
}
