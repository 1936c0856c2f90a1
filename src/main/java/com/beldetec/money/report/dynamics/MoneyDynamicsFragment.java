/*
 * Builds a money-dynamics report for a date range: grouped transaction sums from the database are
 * spread into period columns (day, week, month, quarter, half-year or year) and shown as a line
 * chart and as a table with a frozen name column and header. isTrashLearned drives one load: it
 * builds the period keys and bounds, fills rootGroups and budgetByPeriod from
 * buildTransactionQuery and, in BUDGET mode, replaces balances with account totals and adds
 * planned repeating operations before drawing the chart and calling rebuildTables. Filters travel
 * in the arguments Bundle, written by reloadData and read on each load. Loading starts once both
 * pager panes have called setPaneView.
 */
package com.beldetec.money.report.dynamics;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.beldetec.money.ActivityHost;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.catalog.account.AccountEditorFragment;
import com.beldetec.money.category.CategoryEditor;
import com.beldetec.money.catalog.family.FamilyEditFragment;
import com.beldetec.money.party.PartyFragment;
import com.beldetec.money.catalog.project.ProjectFormFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.report.AbstractReportFragment;
import com.beldetec.money.report.BudgetItem;
import com.beldetec.money.report.ReportCurrency;
import com.beldetec.money.report.DateBehavior;
import com.beldetec.money.report.PeriodType;
import com.beldetec.money.report.PositiveValueFormatter;
import com.beldetec.money.report.ReportGroup;
import com.beldetec.money.report.ReportType;
import com.beldetec.money.report.SavedReportKind;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.operation.template.Repetition;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.CellTextBuilder;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.util.SpacerBuilder;
import com.beldetec.money.widget.TabsAdapter;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Listens for clicks on the sortable title header cell and for chart value selection. All working
 * state lives in the fields below and is cleared and refilled on every load, so the methods share
 * it rather than passing results along.
 */
public class MoneyDynamicsFragment extends AbstractReportFragment implements View.OnClickListener, OnChartValueSelectedListener {

    /**
     * The two pager pages, created in setupPager; onHiddenChanged forwards visibility to whichever
     * one the pager is showing.
     */
    private MoneyDynamicsChartFragment summaryFragment;
    private MoneyDynamicsTableFragment detailFragment;
    /**
     * fixedHeaderTable holds the title cell, headerTable the period headers, fixedColumnTable the
     * group names and dataTable the amounts. The fixed column and data tables must gain rows in
     * the same order and number, because the layout runnables in rebuildTables copy row heights
     * between them by index.
     */
    private TableLayout dataTable;
    private TableLayout headerTable;
    private TableLayout fixedColumnTable;
    private TableLayout fixedHeaderTable;
    /**
     * The header and data scroll views are kept at the same horizontal offset by the listeners set
     * in bindViews, so period headers stay above their columns.
     */
    private HorizontalScrollView headerScroll;
    private HorizontalScrollView dataScroll;
    /**
     * Deepest group nesting seen in the current load, from 1 (flat) to 4 (three ancestors); reset
     * to 0 at the start of each load and used to pick row background shades.
     */
    private int maxGroupDepth = 0;
    /**
     * Period labels in column order; the chart's x-axis formatter and onValueSelected turn an x
     * position into a label through this list.
     */
    private ArrayList<String> categoryLabels = new ArrayList<String>();
    /**
     * Tag of the last sort request, "SBFC" for sorting by name; null until the first table build,
     * which then sets it to "SBFC".
     */
    private String sortColumn = null;

    /**
     * One key per table column in ascending order, each produced by getPeriodKeyStart so
     * transaction dates reduced the same way find their column.
     */
    private final ArrayList<Long> periodKeys = new ArrayList<Long>();
    /**
     * Zeroed template items, one per column in periodKeys order; every new group copies them, so
     * index i of group.rows always means column i.
     */
    private final ArrayList<BudgetItem> periodTotals = new ArrayList<BudgetItem>();
    private final ArrayList<ReportGroup> rootGroups = new ArrayList<ReportGroup>();
    /**
     * Flat list of period boundaries: column i has its start at index 2i and its end at 2i+1, for
     * example column 2 uses entries 4 and 5.
     */
    private final ArrayList<Long> periodBounds = new ArrayList<Long>();
    /**
     * Per-period totals for the whole report, keyed by period key. LongSparseArray keeps its keys
     * in ascending order, which the planned-balance carry loop in accumulatePeriodRows depends on.
     */
    private final LongSparseArray<BudgetItem> budgetByPeriod = new LongSparseArray<>();
    private final ArrayList<ActivityHost> pages = new ArrayList<ActivityHost>();
    private ViewPager viewPager;
    private ArrayList<ImageView> pageDots;
    private int textColor;
    private View tableTopView;
    private View tableBottomView;
    /**
     * Current direction of the name sort; rebuildTables and isTrashLearned flip it as a pair so
     * that a reload keeps the direction already shown.
     */
    private boolean sortAscending = true;

    private SimpleDateFormat dayFormat;
    private SimpleDateFormat monthYearFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat yearFormat;
    /**
     * Read from preference S15 in onCreateView; the queries and week calculations unbox it, so
     * loading has to run after onCreateView has set it.
     */
    private Boolean mondayFirst;

    private LineChart lineChart;
    private String currencyCode;
    /**
     * Default currency id from app preference K6; amounts in other currencies are converted
     * towards it or towards selectedCurrencyId.
     */
    private Long defaultCurrencyId;
    private String currencyLabel;
    /**
     * Currency the report amounts end up in; reset to the default at each load and overridden by
     * an explicit currency filter or by preference K54.
     */
    private Long selectedCurrencyId;
    /**
     * From preference S62. When it is null or true, buildTransactionQuery uses the getIncoming,
     * getOutgoing or getAll direction code sets, otherwise the NonDebt variants.
     */
    private Boolean excludeCorrections;

    public MoneyDynamicsFragment() {
        // Attaches an empty Bundle so reloadData and the loaders find arguments to read and write
        // even when no caller supplied any.
        setArguments(new Bundle());
    }

    /**
     * Builds the current month starting timestamp.
     */
    private long getCurrentPeriodStart() {
        // Start of the current month; reloadData widens it to the start of its week for the
        // default range, and isTrashLearned uses it as the fallback start.
        return AppUtils.startOfMonth(System.currentTimeMillis());
    }

    /**
     * Sums the balances at the given date, converted into the report currency.
     */
    private long sumPeriodAmounts(long endDate, long accountId, long currencyId) {
        // Sums balances at endDate per currency using the month start of endDate as the split
        // point for buildTotalsQuery. Rows already in selectedCurrencyId are added as they are;
        // other rows are converted at endDate, with BigDecimal.ONE passed as the last argument
        // only when the selected currency is the default one. For example 11500 cents in the
        // selected currency plus a converted 2000 cents gives 13500.
        Long monthStart = AppUtils.startOfMonth(endDate);
        String sq = buildTotalsQuery(monthStart, endDate, accountId, currencyId);
        Cursor co = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sq, new String[]{});

        // Stays 0 when the cursor is null or empty, so a period with no accounts or no movements
        // shows a zero balance.
        long result = 0;
        if (co != null) {
            if (co.getCount() > 0) {
                while (co.moveToNext()) {
                    long amount = co.getLong(co.getColumnIndex("L10"));
                    long rowCurrencyId = co.getLong(co.getColumnIndex("C46"));
                    if (selectedCurrencyId == rowCurrencyId) {
                        result += amount;
                    } else {
                        result += MoneyFormat.toCents(convertAmount(endDate, MoneyFormat.fromCents(amount), rowCurrencyId, selectedCurrencyId, null, selectedCurrencyId == defaultCurrencyId ? BigDecimal.ONE : null));
                    }
                }
            }
            co.close();
        }
        return result;
    }

    /**
     * Converts the transaction date to the period start key.
     */
    private long getPeriodKeyStart(long date, String periodType) {
        // Quarter, half-year and year keys jump to the period start; every other type, including
        // month and week, only drops the time of day, so callers must already pass a month or week
        // start for those.
        if (PeriodType.QUARTER.getCode().equals(periodType)) {
            return AppUtils.startOfQuarter(date);
        }
        if (PeriodType.HALF_YEAR.getCode().equals(periodType)) {
            return AppUtils.startOfHalfYear(date);
        }
        if (PeriodType.YEAR.getCode().equals(periodType)) {
            return AppUtils.startOfYear(date);
        }
        return AppUtils.startOfDay(date);
    }

    /**
     * Finds an existing group or creates a new one in the given list.
     */
    private ReportGroup findOrCreateGroup(long id, String name, String comment, ArrayList<ReportGroup> groups) {
        // Linear search by id in the given level only, so the same id can exist separately under
        // different parents.
        ReportGroup group = null;
        for (ReportGroup item : groups) {
            if (id == item.id) {
                group = item;
                break;
            }
        }
        if (group == null) {
            // A new group gets its own copy of periodTotals, giving it one zeroed item per column
            // so addToGroupTotal always finds the slot for any key in periodKeys.
            group = new ReportGroup(id, name, comment, copyBudgetItems(periodTotals));
            groups.add(group);
        }
        return group;
    }

    /**
     * Builds income, expense and planned totals label.
     */
    private String buildAmountLabel(long income, long expense, long plannedIncome, long plannedExpense) {
        // Joins up to four coloured lines with <br/>, one each for actual income, actual expense,
        // planned income and planned expense, leaving out every zero value; when all four are zero
        // the result is an empty string and the cell stays blank.
        String label = "";
        if (income != 0) {
            label = AppUtils.colorizeHtml(
                    ColorPickerBox.toHex(AppUtils.getAppColor(R.color.income)),
                    formatMoney(MoneyFormat.fromCents(income)));
        }
        if (expense != 0) {
            if (!"".equals(label)) {
                label += "<br/>";
            }
            label += AppUtils.colorizeHtml(
                    ColorPickerBox.toHex(AppUtils.getAppColor(R.color.expense)),
                    formatMoney(MoneyFormat.fromCents(expense)));
        }
        if (plannedIncome != 0) {
            if (!"".equals(label)) {
                label += "<br/>";
            }
            label += AppUtils.colorizeHtml(
                    ColorPickerBox.toHex(AppUtils.getAppColor(R.color.income_planned)),
                    formatMoney(MoneyFormat.fromCents(plannedIncome)));
        }
        if (plannedExpense != 0) {
            if (!"".equals(label)) {
                label += "<br/>";
            }
            label += AppUtils.colorizeHtml(
                    ColorPickerBox.toHex(AppUtils.getAppColor(R.color.expense_planned)),
                    formatMoney(MoneyFormat.fromCents(plannedExpense)));
        }
        return label;
    }

    /**
     * Builds balance label including planned balances.
     */
    private String buildBalanceLabel(long income, long expense, long balance, long plannedIncome, long plannedExpense, long plannedBalance) {
        String label;
        // Always yields three lines: income, expense and balance. The income and expense lines
        // show a single space when both actual and planned values are zero; otherwise a non-zero
        // planned part switches the colour to the planned one and the shown value becomes actual
        // plus planned, e.g. income 500 with planned 200 shows 700 in the planned colour.
        label = (income == 0L && plannedIncome == 0L) ? " " : AppUtils.colorizeHtml(ColorPickerBox.toHex(AppUtils.getAppColor(plannedIncome == 0L ? R.color.income : R.color.income_planned)),
                formatMoney(MoneyFormat.fromCents(plannedIncome != 0L ? income + plannedIncome : income)));
        label += "<br/>";
        label += (expense == 0 && plannedExpense == 0) ? " " : AppUtils.colorizeHtml(ColorPickerBox.toHex(AppUtils.getAppColor(plannedExpense == 0L ? R.color.expense : R.color.expense_planned)),
                formatMoney(MoneyFormat.fromCents(plannedExpense != 0L ? expense + plannedExpense : expense)));
        label += "<br/>";
        // The balance line always shows plannedBalance; it keeps the plain balance colour only
        // while no planned amount has changed it, e.g. balance 1000 and plannedBalance 1300 show
        // 1300 in the planned colour.
        if (balance != 0 || plannedBalance != 0) {
            label += AppUtils.colorizeHtml(ColorPickerBox.toHex(AppUtils.getAppColor(plannedBalance == balance ? R.color.balance : R.color.balance_planned)),
                    formatMoney(MoneyFormat.fromCents(plannedBalance)));
        }
        return label;
    }

    /**
     * Builds the transaction query for every period cell.
     */
    private String buildTransactionQuery(long startDate, long endDate, long accountId, long projectId, String periodTypeCode, long[] categoryIds, String reportTypeCode, long currencyId, boolean includeCorr, ReportCurrency currency, long extraFilterId) {
        // Builds one SQL string that returns a row per group, period and direction. Filter values
        // are written straight into the text, and most comparisons wrap the value in single
        // quotes.
        ReportType reportType = ReportType.fromCode(reportTypeCode);
        PeriodType periodType = PeriodType.fromCode(periodTypeCode);
        // The period type supplies an SQL date modifier with a %1 placeholder, which is filled
        // with 0 or 1 depending on whether weeks start on Monday.
        String dateModifier = periodType.getSqlModifier().replace("%1", mondayFirst ? "0" : "1");
        StringBuilder sq = new StringBuilder();
        // Besides all transaction columns, the select adds the group's C8 as C27, its id as C26,
        // its C7, and the period start L5 built from L4 divided by 1000, shifted to local time,
        // moved by the modifier and multiplied back to milliseconds.
        sq.append("SELECT a.* ");
        sq.append(",b.").append("C8").append(" AS ").append("C27");
        sq.append(",b.").append("id").append(" AS ").append("C26");
        sq.append(", strftime('%s', date(a.");
        sq.append("L4").append("/1000, 'unixepoch', 'localtime',");
        sq.append(dateModifier);
        sq.append(")) * 1000 AS ").append("L5");
        sq.append(",b.").append("C7").append(" AS ").append("C7");
        // L18 sums the amount column chosen by the report currency mode and L10 sums the raw
        // amount; isTrashLearned uses L10 only when a single currency filter is set.
        sq.append(",SUM(").append(currency.getAmountColumn()).append(") AS  ").append("L18");
        sq.append(",SUM(").append("L10").append(") AS  ").append("L10");
        // In smart-grid mode three more self-joins on C19 expose up to three ancestor levels: k as
        // C28/C31/C34, l as C29/C32/C35 and m as C30/C33/C36, which addRowToHierarchy reads as
        // parent, middle and top.
        if (isSmartGridEnabled()) {
            sq.append(",k.").append("C8").append(" AS ").append("C28");
            sq.append(",l.").append("C8").append(" AS ").append("C29");
            sq.append(",m.").append("C8").append(" AS ").append("C30");
            sq.append(",k.").append("C7").append(" AS ").append("C31");
            sq.append(",l.").append("C7").append(" AS ").append("C32");
            sq.append(",m.").append("C7").append(" AS ").append("C33");
            sq.append(",k.").append("id").append(" AS ").append("C34");
            sq.append(",l.").append("id").append(" AS ").append("C35");
            sq.append(",m.").append("id").append(" AS ").append("C36");
        }
        sq.append(" FROM ").append("T23").append(" a ");
        // The report type decides which table supplies the groups and which transaction column
        // links to it; a LEFT JOIN keeps transactions whose group row is missing, and those get
        // the unknown name later.
        sq.append(" LEFT JOIN ").append(reportType.getTableName()).append(" b ON a.").append(reportType.getIdColumn()).append(" = b.").append("id");
        if (isSmartGridEnabled()) {
            sq.append(" LEFT JOIN ").append(reportType.getTableName()).append(" k ON b.").append("C19").append(" = k.").append("id");
            sq.append(" LEFT JOIN ").append(reportType.getTableName()).append(" l ON k.").append("C19").append(" = l.").append("id");
            sq.append(" LEFT JOIN ").append(reportType.getTableName()).append(" m ON l.").append("C19").append(" = m.").append("id");
        }
        // Both bounds are inclusive, so a transaction stamped exactly at endDate still counts.
        sq.append(" WHERE a.").append("L4").append(" >= '").append(startDate).append("' AND a.").append("L4").append(" <= '").append(endDate).append("' ");
        if (currencyId > 0) {
            sq.append(" AND a.").append("C46").append(" = '").append(currencyId).append("' ");
        }
        if (accountId > 0L) {
            sq.append(" AND a.").append("C75").append(" = '").append(accountId).append("' ");
        }
        if (extraFilterId > 0L) {
            sq.append(" AND a.").append("C83").append(" = '").append(extraFilterId).append("' ");
        }
        if (projectId > 0L) {
            // The project filter is expanded by loadProjectIds with depth 3 into an SQL list. For
            // project reports in smart-grid mode a row matches when the project or any of its
            // three ancestors is in the list; otherwise the transaction's C42 must be.
            String oj = idListToSql(loadProjectIds(projectId, 3));
            if (isSmartGridEnabled() && (ReportType.EXPENSE_BY_PROJECT.getCode().equals(reportTypeCode)
                    || ReportType.INCOME_BY_PROJECT.getCode().equals(reportTypeCode))) {
                sq.append(" AND ((b.").append("id").append(" IN ").append(oj).append(") ");
                sq.append(" OR (k.").append("id").append(" IN ").append(oj).append(") ");
                sq.append(" OR (l.").append("id").append(" IN ").append(oj).append(") ");
                sq.append(" OR (m.").append("id").append(" IN ").append(oj).append(") ");
                sq.append(") ");
            } else {
                sq.append(" AND a.").append("C42").append(" IN ").append(oj).append(" ");
            }
        }
        // An explicit category list behaves like the project filter: any of four levels may match
        // in smart-grid category reports, otherwise the transaction's C26 must be in the list.
        if (categoryIds != null && categoryIds.length > 0) {
            String oj = joinIds(categoryIds);
            if (isSmartGridEnabled() && (ReportType.EXPENSE_BY_CATEGORY.getCode().equals(reportTypeCode)
                    || ReportType.INCOME_BY_CATEGORY.getCode().equals(reportTypeCode))) {
                sq.append(" AND ((b.").append("id").append(" IN (").append(oj).append(")) ");
                sq.append(" OR (k.").append("id").append(" IN (").append(oj).append(")) ");
                sq.append(" OR (l.").append("id").append(" IN (").append(oj).append(")) ");
                sq.append(" OR (m.").append("id").append(" IN (").append(oj).append(")) ");
                sq.append(") ");
            } else {
                sq.append(" AND a.").append("C26").append(" IN (").append(oj).append(") ");
            }
        } else if (ReportType.EXPENSE_BY_CATEGORY.getCode().equals(reportTypeCode)
                || ReportType.INCOME_BY_CATEGORY.getCode().equals(reportTypeCode)) {
            // Without a category filter, category reports drop rows whose group, or in smart-grid
            // mode any ancestor, has L46 equal to '1'; a NULL L46, including a missing ancestor,
            // passes.
            sq.append(" AND (b.").append("L46").append(" IS NULL OR b.").append("L46").append(" != '1' ) ");
            if (isSmartGridEnabled()) {
                sq.append(" AND (k.").append("L46").append(" IS NULL OR k.").append("L46").append(" != '1' ) ");
                sq.append(" AND (l.").append("L46").append(" IS NULL OR l.").append("L46").append(" != '1' ) ");
                sq.append(" AND (m.").append("L46").append(" IS NULL OR m.").append("L46").append(" != '1' ) ");
            }
        }
        // The direction filter opens three parentheses here and the code below closes them in one
        // shared tail; with corrections included one extra OR clause is opened and closed inside,
        // so both shapes stay balanced.
        sq.append(" AND ((a.").append("C74").append(" IN (");
        if (ReportType.INCOME_BY_CATEGORY.getCode().equals(reportTypeCode)
                || ReportType.INCOME_BY_PARTY.getCode().equals(reportTypeCode)
                || ReportType.INCOME_BY_ACCOUNT.getCode().equals(reportTypeCode)
                || ReportType.INCOME_BY_PERSON.getCode().equals(reportTypeCode)
                || ReportType.INCOME_BY_PROJECT.getCode().equals(reportTypeCode)) {
            // With corrections included, income reports add correction rows with a positive L10
            // and expense reports add those with a negative L10; the mixed report types use the
            // report code set instead.
            if (includeCorr) {
                sq.append(TransactionDirection.getIncomingOrTransferToSqlCodes()).append(") OR (a.").append("C74").append(" = '").append(TransactionDirection.CORRECTION.getCode()).append("' AND a.").append("L10").append(" > 0 ");
            } else if (excludeCorrections == null || excludeCorrections) {
                sq.append(TransactionDirection.getIncomingSqlCodes());
            } else {
                sq.append(TransactionDirection.getIncomingNonDebtSqlCodes());
            }
        } else if (ReportType.EXPENSE_BY_CATEGORY.getCode().equals(reportTypeCode)
                || ReportType.EXPENSE_BY_PARTY.getCode().equals(reportTypeCode)
                || ReportType.EXPENSE_BY_ACCOUNT.getCode().equals(reportTypeCode)
                || ReportType.EXPENSE_BY_PERSON.getCode().equals(reportTypeCode)
                || ReportType.EXPENSE_BY_PROJECT.getCode().equals(reportTypeCode)) {
            if (includeCorr) {
                sq.append(TransactionDirection.getOutgoingOrTransferFromSqlCodes()).append(") OR (a.").append("C74").append(" = '").append(TransactionDirection.CORRECTION.getCode()).append("' AND a.").append("L10").append(" < 0 ");
            } else if (excludeCorrections == null || excludeCorrections) {
                sq.append(TransactionDirection.getOutgoingSqlCodes());
            } else {
                sq.append(TransactionDirection.getOutgoingNonDebtSqlCodes());
            }
        } else {
            if (includeCorr) {
                sq.append(TransactionDirection.getReportSqlCodes());
            } else if (excludeCorrections == null || excludeCorrections) {
                sq.append(TransactionDirection.getAllSqlCodes());
            } else {
                sq.append(TransactionDirection.getNonDebtSqlCodes());
            }
        }
        sq.append(")) ");
        sq.append(") ");
        // Grouping by direction as well keeps income and expense of the same group and period on
        // separate rows, which addToGroupTotal and addAmountToBudget need to tell them apart. The
        // ancestor columns come first only in smart-grid mode.
        sq.append(" GROUP BY ");
        if (isSmartGridEnabled()) {
            sq.append("C30").append(", ").append("C33").append(", ").append("C36").append(", ").append("C29").append(", ").append("C32").append(", ").append("C35").append(", ").append("C28").append(", ").append("C31").append(", ").append("C34").append(", ");
        }
        // Rows whose summed amount is zero are dropped, so a group appears only if it has a
        // non-zero sum in at least one period.
        sq.append("C27").append(", b.").append("id").append(",").append("L5").append(", b.").append("C7").append(", a.").append("C74").append(" HAVING SUM(").append(currency.getAmountColumn()).append(") <> 0 ");
        return sq.toString();
    }

    /**
     * Copies the budget items.
     */
    public static ArrayList<BudgetItem> copyBudgetItems(final ArrayList<BudgetItem> items) {
        // Creates a new BudgetItem from every element, so each group owns separate item objects
        // and adding to one group's cell leaves the template and other groups untouched.
        ArrayList<BudgetItem> copy = new ArrayList<>(items.size());
        for (BudgetItem item : items) {
            copy.add(new BudgetItem(item));
        }
        return copy;
    }

    /**
     * Adds the planned amounts of repeating operations to the periods.
     */
    private void accumulatePeriodRows(long endDate, String periodType, long currencyId, long projectId, long accountId, long[] categoryIds) {
        // Reads active repeating operations from T17 that start before endDate and adds every
        // repetition up to endDate as planned income or expense. It must run after the period
        // balances are set, because it adds onto plannedBalance and then carries plannedBalance
        // minus balance from period to period.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.*, ");
        sb.append("v.").append("C8").append(" AS ").append("C47");
        sb.append(",w.").append("C8").append(" AS ").append("C27");
        sb.append(",w.").append("C7").append(" AS ").append("C7");
        if (isSmartGridEnabled()) {
            sb.append(",k.").append("C8").append(" AS ").append("C28");
            sb.append(",l.").append("C8").append(" AS ").append("C29");
            sb.append(",m.").append("C8").append(" AS ").append("C30");
            sb.append(",k.").append("C7").append(" AS ").append("C31");
            sb.append(",l.").append("C7").append(" AS ").append("C32");
            sb.append(",m.").append("C7").append(" AS ").append("C33");
            sb.append(",k.").append("id").append(" AS ").append("C34");
            sb.append(",l.").append("id").append(" AS ").append("C35");
            sb.append(",m.").append("id").append(" AS ").append("C36");
        }
        sb.append(" FROM ").append("T17").append(" a");
        sb.append(" LEFT JOIN ").append("T4").append(" v ON a.").append("C46").append(" = v.").append("id");
        sb.append(" LEFT JOIN ").append("T6").append(" w ON a.").append("C26").append(" = w.").append("id");
        if (isSmartGridEnabled()) {
            sb.append(" LEFT JOIN ").append("T6").append(" k ON w.").append("C19").append(" = k.").append("id");
            sb.append(" LEFT JOIN ").append("T6").append(" l ON k.").append("C19").append(" = l.").append("id");
            sb.append(" LEFT JOIN ").append("T6").append(" m ON l.").append("C19").append(" = m.").append("id");
        }
        // Keeps rows with L27 and L22 equal to '1', a start L28 before endDate, a repetition other
        // than on demand, an L70 that is empty or later than now, and an L8 of TRANSACTION or
        // DEAL.
        sb.append(" WHERE a.").append("L27").append(" = '1' ");
        sb.append(" AND a.").append("L28").append(" < '").append(endDate).append("' ");
        sb.append(" AND ").append("L22").append(" = '1' ");
        sb.append(" AND ").append("L29").append(" != '").append(Repetition.ON_DEMAND.getCode()).append("' ");
        sb.append(" AND ((a.").append("L70").append(" IS NULL) OR (a.").append("L70").append(" = '') OR (a.").append("L70").append(" > '").append(System.currentTimeMillis()).append("')) ");
        sb.append(" AND (").append("L8").append(" = '").append(TransactionKind.TRANSACTION.getCode()).append("' OR  ").append("L8").append(" = '").append(TransactionKind.DEAL.getCode()).append("') ");
        if (currencyId > 0) {
            sb.append(" AND a.").append("C46").append(" = '").append(currencyId).append("' ");
        }
        if (accountId > 0L) {
            sb.append(" AND a.").append("C75").append(" = '").append(accountId).append("' ");
        }
        if (projectId > 0L) {
            String oj = idListToSql(loadProjectIds(projectId, 3));
            sb.append(" AND a.").append("C42").append(" IN ").append(oj).append(" ");
        }
        if (categoryIds != null && categoryIds.length > 0) {
            if (isSmartGridEnabled()) {
                sb.append(" AND ((w.").append("id").append(" IN (").append(joinIds(categoryIds)).append(")) ");
                sb.append(" OR (k.").append("id").append(" IN (").append(joinIds(categoryIds)).append(")) ");
                sb.append(" OR (l.").append("id").append(" IN (").append(joinIds(categoryIds)).append(")) ");
                sb.append(" OR (m.").append("id").append(" IN (").append(joinIds(categoryIds)).append(")) ");
                sb.append(") ");
            } else {
                sb.append(" AND a.").append("C26").append(" IN (").append(joinIds(categoryIds)).append(") ");
            }
        } else {
            sb.append(" AND (w.").append("L46").append(" IS NULL OR w.").append("L46").append(" != '1' ) ");
            if (isSmartGridEnabled()) {
                sb.append(" AND (k.").append("L46").append(" IS NULL OR k.").append("L46").append(" != '1' ) ");
                sb.append(" AND (l.").append("L46").append(" IS NULL OR l.").append("L46").append(" != '1' ) ");
                sb.append(" AND (m.").append("L46").append(" IS NULL OR m.").append("L46").append(" != '1' ) ");
            }
        }
        // Ordered by start L28; each row's repetitions are walked independently below, so the
        // order only affects the order in which groups are created.
        sb.append(" ORDER BY a.").append("L28");
        String sq = sb.toString();
        Cursor co = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sq, new String[]{});
        if (co != null) {
            try {
                if (co.getCount() > 0) {
                    while (co.moveToNext()) {
                        String repetition = co.getString(co.getColumnIndex("L29"));
                        String amountText = co.getString(co.getColumnIndex("L10"));
                        long date = co.getLong(co.getColumnIndex("L28"));
                        long repeatUntil = co.getLong(co.getColumnIndex("L70"));
                        String direction = co.getString(co.getColumnIndex("C74"));
                        String name = co.getString(co.getColumnIndex("C27"));
                        long groupId = co.getLong(co.getColumnIndex("C26"));
                        long amount;
                        // L10 is read as text, parsed and multiplied by HUNDRED to get cents, e.g.
                        // "12.34" becomes 1234. Without a currency filter, amounts in a currency
                        // other than the default are converted at the repetition date.
                        if (currencyId != 0) {
                            amount = MoneyFormat.parseAmountOrZero(amountText).multiply(HUNDRED).longValue();
                        } else {
                            long srcCurrencyId = co.getLong(co.getColumnIndex("C46"));
                            if (srcCurrencyId != defaultCurrencyId) {
                                amount = MoneyFormat.toCents(convertAmount(date, MoneyFormat.parseAmountOrZero(amountText), srcCurrencyId, defaultCurrencyId,
                                        null, BigDecimal.ONE)).longValue();
                            } else {
                                amount = MoneyFormat.parseAmountOrZero(amountText).multiply(HUNDRED).longValue();
                            }
                        }
                        // every repetition before the end date goes into its period
                        while (date < endDate) {
                            long periodStart;
                            // Month and week repetitions snap to their month or week start; every
                            // other type truncates to the day, and getPeriodKeyStart then moves
                            // quarter, half-year and year dates to their period start.
                            if (PeriodType.MONTH.getCode().equals(periodType)) {
                                periodStart = AppUtils.startOfMonth(date);
                            } else if (PeriodType.WEEK.getCode().equals(periodType)) {
                                periodStart = AppUtils.startOfWeek(date, mondayFirst);
                            } else {
                                periodStart = AppUtils.truncateToDay(date);
                            }
                            long periodKey = getPeriodKeyStart(periodStart, periodType);
                            // Planned amounts reach the group rows only when their key is one of
                            // the columns, because addToGroupTotal ignores keys that match no
                            // item; addAmountToBudget records them in any case.
                            if (isSmartGridEnabled()) {
                                addRowToHierarchy(ReportType.PLANNED.getCode(), co, name, groupId, direction, amount, periodKey, co.getString(co.getColumnIndex("C30")), co.getLong(co.getColumnIndex("C36")), co.getString(co.getColumnIndex("C29")), co.getLong(co.getColumnIndex("C35")), co.getString(co.getColumnIndex("C28")), co.getLong(co.getColumnIndex("C34")));
                            } else {
                                addToGroupTotal(
                                        findOrCreateGroup(groupId, name, co.getString(co.getColumnIndex("C7")), rootGroups),
                                        periodKey, amount, ReportType.PLANNED.getCode(), direction
                                );
                            }
                            addAmountToBudget(ReportType.PLANNED.getCode(), direction, amount, periodKey);
                            // advanceByPeriod moves the date by the row's repetition rule; the
                            // result is checked below before the loop goes on.
                            long nextDate = advanceByPeriod(repetition, date);
                            // Reads as (repeatUntil > 0 && nextDate > repeatUntil) || nextDate <=
                            // date. It stops once the next repetition passes a set repeatUntil, or
                            // when advanceByPeriod does not move forward, which would otherwise
                            // repeat the same date without end.
                            if (repeatUntil > 0 && nextDate > repeatUntil || nextDate <= date) {
                                break;
                            }
                            date = nextDate;
                        }
                    }
                    // once all operations are in, carries the planned amounts of the earlier
                    // periods over into the balances of the following periods
                    for (int i = 1; i < budgetByPeriod.size(); i++) {
                        BudgetItem item = budgetByPeriod.get(budgetByPeriod.keyAt(i));
                        BudgetItem prev = budgetByPeriod.get(budgetByPeriod.keyAt(i - 1));
                        // Example: the earlier period has balance 1000 and plannedBalance 1300 and
                        // this one has balance 1100 and plannedBalance 1050 after its own planned
                        // expense of 50; the difference 300 is added, giving 1350. Entries are
                        // visited in ascending key order, so the carry builds up step by step.
                        item.plannedBalance += prev.plannedBalance - prev.balance;
                    }
                }
            } finally {
                co.close();
            }
        }
    }

    /**
     * Opens the journal filtered by the selected cell.
     */
    private void openEditorFor(long groupId, String groupName, long dateFrom, long dateTo, String reportType) {
        // Combines the report's project, account and currency filters with the clicked group and
        // period into a MoneyRecord and opens the journal list with it.
        Bundle arguments = getArguments();
        long projectId = arguments.getLong("B10", 0);
        long accountId = arguments.getLong("B14", 0);
        long currencyId = arguments.getLong("B8", 0);
        MoneyRecord record = new MoneyRecord();
        // The period bounds go in targetId and position, and isHidden is set, before the optional
        // filters are added.
        record.targetId = dateFrom;
        record.position = dateTo;
        record.isHidden = true;
        // Each report filter is copied only when its id is positive, so unset filters leave the
        // record fields at their defaults.
        if (projectId > 0) {
            record.time = projectId;
            record.type = arguments.getString("B11");
        }
        if (accountId > 0) {
            record.count = accountId;
            record.uuid = arguments.getString("B15");
        }
        if (currencyId > 0) {
            record.purseId = currencyId;
            record.payee = arguments.getString("B9");
        }
        // The clicked group is written after the report filters, so in a project or account report
        // it replaces the project or account filter taken from the arguments. Category reports and
        // any other type fall through to version and tag.
        if (ReportType.EXPENSE_BY_PARTY.getCode().equals(reportType) || ReportType.INCOME_BY_PARTY.getCode().equals(reportType)) {
            record.sourceId = groupId;
            record.note = groupName;
        } else if (ReportType.EXPENSE_BY_PROJECT.getCode().equals(reportType) || ReportType.INCOME_BY_PROJECT.getCode().equals(reportType)) {
            record.time = groupId;
            record.type = groupName;
        } else if (ReportType.EXPENSE_BY_ACCOUNT.getCode().equals(reportType) || ReportType.INCOME_BY_ACCOUNT.getCode().equals(reportType)) {
            record.count = groupId;
            record.uuid = groupName;
        } else if (ReportType.EXPENSE_BY_PERSON.getCode().equals(reportType) || ReportType.INCOME_BY_PERSON.getCode().equals(reportType)) {
            record.accountId = groupId;
            record.categoryName = groupName;
        } else {
            record.version = groupId;
            record.tag = groupName;
        }
        getMainActivity().openScreen(JournalListFragment.class, true, record);
    }

    /**
     * Adds an amount to the group's item of the given period.
     */
    private void addToGroupTotal(ReportGroup group, long periodKey, long amount, String reportType, String direction) {
        // Updates only the item whose period equals the key and stops there; when no item matches,
        // the amount is not recorded in the group.
        for (BudgetItem item : group.rows) {
            if (periodKey != item.period) {
                continue;
            }
            // BUDGET amounts go to income or expense and PLANNED amounts to plannedIncome or
            // plannedExpense, chosen by direction; a null field starts at the amount instead of
            // adding to it.
            if (ReportType.BUDGET.getCode().equals(reportType)) {
                if (TransactionDirection.isIncoming(direction)) {
                    if (item.income == null) {
                        item.income = amount;
                    } else {
                        item.income = item.income + amount;
                    }
                } else if (item.expense == null) {
                    item.expense = amount;
                } else {
                    item.expense = item.expense + amount;
                }
            } else if (ReportType.PLANNED.getCode().equals(reportType)) {
                if (TransactionDirection.isIncoming(direction)) {
                    if (item.plannedIncome == null) {
                        item.plannedIncome = amount;
                    } else {
                        item.plannedIncome = item.plannedIncome + amount;
                    }
                } else if (item.plannedExpense == null) {
                    item.plannedExpense = amount;
                } else {
                    item.plannedExpense = item.plannedExpense + amount;
                }
            } else if (item.amount == null) {
                item.amount = amount;
            } else {
                item.amount = item.amount + amount;
            }
            break;
        }
    }

    /**
     * Adds an amount to the group and to all of its parent groups.
     */
    private void addRowToHierarchy(String reportType, Cursor cursor, String name, long groupId, String direction, long amount, long periodKey,
            String topName, long topId, String middleName, long middleId, String parentName, long parentId) {
        // The ancestor ids select the nesting. Only a parent gives two levels (parent, then the
        // group); parent and middle give three; all three give four, with top at the root. Each
        // level on the path receives the same amount, so every row shows the total of its subtree.
        // A missing ancestor reads as 0.
        if (topId == 0L && middleId == 0L && parentId > 0L) {
            maxGroupDepth = Math.max(maxGroupDepth, 2);
            ReportGroup parent = findOrCreateGroup(parentId, parentName, cursor.getString(cursor.getColumnIndex("C31")), rootGroups);
            addToGroupTotal(parent, periodKey, amount, reportType, direction);
            addToGroupTotal(findOrCreateGroup(groupId, name, cursor.getString(cursor.getColumnIndex("C7")), parent.children), periodKey, amount, reportType, direction);
        } else if (topId == 0L && middleId > 0L && parentId > 0L) {
            maxGroupDepth = Math.max(maxGroupDepth, 3);
            ReportGroup middle = findOrCreateGroup(middleId, middleName, cursor.getString(cursor.getColumnIndex("C32")), rootGroups);
            ReportGroup parent = findOrCreateGroup(parentId, parentName, cursor.getString(cursor.getColumnIndex("C31")), middle.children);
            addToGroupTotal(middle, periodKey, amount, reportType, direction);
            addToGroupTotal(parent, periodKey, amount, reportType, direction);
            addToGroupTotal(findOrCreateGroup(groupId, name, cursor.getString(cursor.getColumnIndex("C7")), parent.children), periodKey, amount, reportType, direction);
        } else if (topId > 0L && middleId > 0L && parentId > 0L) {
            maxGroupDepth = Math.max(maxGroupDepth, 4);
            ReportGroup top = findOrCreateGroup(topId, topName, cursor.getString(cursor.getColumnIndex("C33")), rootGroups);
            ReportGroup middle = findOrCreateGroup(middleId, middleName, cursor.getString(cursor.getColumnIndex("C32")), top.children);
            ReportGroup parent = findOrCreateGroup(parentId, parentName, cursor.getString(cursor.getColumnIndex("C31")), middle.children);
            addToGroupTotal(top, periodKey, amount, reportType, direction);
            addToGroupTotal(middle, periodKey, amount, reportType, direction);
            addToGroupTotal(parent, periodKey, amount, reportType, direction);
            addToGroupTotal(findOrCreateGroup(groupId, name, cursor.getString(cursor.getColumnIndex("C7")), parent.children), periodKey, amount, reportType, direction);
        } else {
            maxGroupDepth = Math.max(maxGroupDepth, 1);
            addToGroupTotal(findOrCreateGroup(groupId, name, cursor.getString(cursor.getColumnIndex("C7")), rootGroups), periodKey, amount, reportType, direction);
        }
    }

    /**
     * Adds a group row.
     */
    private void addGroupRows(String prefix, CellTextBuilder c, final ReportGroup group, final String reportType, int background) {
        ArrayList<BudgetItem> rows;
        TableRow tn;
        TableRow tn3;
        long bt;
        // Adds one row to the frozen name column and one to the data table, then a thin spacer row
        // to each, keeping the two tables row for row in step as the layout runnables require.
        tn = new TableRow(getMainActivity());
        tn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        ((TableRow.LayoutParams) tn.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        // A long press on the name opens the editor of the group's own entity through
        // openDetailFragment.
        tn.addView(
                c.createTextView()
                        .setWrapLayout().setText(prefix + group.name)
                        .setPadding(4, 8, 4, 8)
                        .applyTextSize().setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        openDetailFragment(group.id, reportType);
                        return true;
                    }
                }).getTextView()
        );
        if (background != 0) {
            tn.setBackgroundColor(background);
        }
        fixedColumnTable.addView(tn);

        // Data cells are added in column order and the total cell is inserted at index 0
        // afterwards, so the total becomes the first column, matching the header row.
        tn3 = new TableRow(getMainActivity());
        tn3.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        rows = group.rows;
        bt = 0;
        long plannedIncomeTotal = 0;
        long incomeTotal = 0;
        long plannedExpenseTotal = 0;
        long expenseTotal = 0;
        // index is captured as final so each long-press listener looks up its own period bounds at
        // 2*index and 2*index+1.
        for (int mi = 0; mi < rows.size(); mi++) {
            BudgetItem item = rows.get(mi);
            final int index = mi;
            if (ReportType.BUDGET.getCode().equals(reportType)) {
                // A BUDGET cell gets text, totals and a long-press only if at least one of its
                // four values is non-null and non-zero; otherwise an empty cell keeps the column
                // position.
                if ((item.income != null && item.income != 0)
                        || (item.expense != null && item.expense != 0)
                        || (item.plannedIncome != null && item.plannedIncome != 0)
                        || (item.plannedExpense != null && item.plannedExpense != 0)) {
                    incomeTotal += item.income == null ? 0 : item.income;
                    plannedIncomeTotal += item.plannedIncome == null ? 0 : item.plannedIncome;
                    expenseTotal += item.expense == null ? 0 : item.expense;
                    plannedExpenseTotal += item.plannedExpense == null ? 0 : item.plannedExpense;
                    tn3.addView(c.createTextView()
                            .setWrapLayout().setEndGravity().setText(AppUtils.fromHtml(buildAmountLabel(
                                    item.income,
                                    item.expense,
                                    item.plannedIncome,
                                    item.plannedExpense
                            ))).applyTextSize().setPadding(20, 8, 4, 8)
                            .setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    openEditorFor(
                                            group.id,
                                            group.name,
                                            periodBounds.get(index * 2),
                                            periodBounds.get(index * 2 + 1),
                                            reportType
                                    );
                                    return true;
                                }
                            }).getTextView());
                } else {
                    tn3.addView(c.createTextView()
                            .setWrapLayout().setEndGravity().setText("")
                            .applyTextSize().setPadding(20, 8, 4, 8)
                            .getTextView());
                }
            } else {
                // Null amounts count as 0 in the row total; cells with a null or zero amount show
                // nothing and have no long-press listener.
                if (item.amount != null) {
                    bt += item.amount;
                }
                tn3.addView(
                        c.createTextView()
                                .setWrapLayout().setEndGravity()
                                .setText(item.amount != null && item.amount != 0 ? formatMoney(MoneyFormat.fromCents(item.amount)) : "")
                                .applyTextSize().setPadding(20, 8, 4, 8)
                                .setOnLongClickListener(item.amount != null && item.amount != 0 ? new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        openEditorFor(
                                                group.id,
                                                group.name,
                                                periodBounds.get(index * 2),
                                                periodBounds.get(index * 2 + 1),
                                                reportType
                                        );
                                        return true;
                                    }
                                } : null).getTextView()
                );
            }
        }
        // For BUDGET, a non-zero planned total folds actual and planned together and shows the sum
        // in the planned colour only, e.g. income 500 and planned 200 show a single 700; without
        // planned amounts the actual total shows in the normal colour.
        if (ReportType.BUDGET.getCode().equals(reportType)) {
            tn3.addView(c.createTextView()
                    .setWrapLayout().setEndGravity().setText(
                            AppUtils.fromHtml(buildAmountLabel(
                                    plannedIncomeTotal > 0 ? 0 : incomeTotal,
                                    plannedExpenseTotal > 0 ? 0 : expenseTotal,
                                    plannedIncomeTotal > 0 ? incomeTotal + plannedIncomeTotal : 0,
                                    plannedExpenseTotal > 0 ? expenseTotal + plannedExpenseTotal : 0
                            ))
                    ).applyTextSize().setPadding(20, 8, 4, 8).getTextView(), 0);
        } else {
            tn3.addView(c.createTextView()
                    .setWrapLayout().setEndGravity().setText(bt != 0 ? formatMoney(MoneyFormat.fromCents(bt)) : "").applyTextSize().setPadding(20, 8, 4, 8)
                    .getTextView(), 0);
        }
        if (background != 0) {
            tn3.setBackgroundColor(background);
        }
        dataTable.addView(tn3);

        // Spacer rows are one pixel high and span one cell in the frozen column and
        // periodKeys.size()+1 cells in the data table, covering the periods and the total column.
        tn = new TableRow(getMainActivity());
        tn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        tn.addView(
                new SpacerBuilder(getMainActivity())
                        .createView()
                        .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 1, 1)
                        .setBackgroundColor(Color.rgb(0x33, 0x33, 0x33))
                        .getView()
        );
        fixedColumnTable.addView(tn);

        tn = new TableRow(getMainActivity());
        tn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        tn.addView(
                new SpacerBuilder(getMainActivity())
                        .createView()
                        .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 1, periodKeys.size() + 1)
                        .setBackgroundColor(Color.rgb(0x33, 0x33, 0x33))
                        .getView()
        );
        dataTable.addView(tn);
    }

    /**
     * Adds an amount to the budget item for a period.
     */
    private void addAmountToBudget(String reportType, String direction, long amount, long periodKey) {
        // BUDGET and PLANNED entries are created on first use with all six fields at 0, so the +=
        // below never meets a null. Incoming directions add to income and balance, all others add
        // to expense and subtract from balance.
        BudgetItem item = budgetByPeriod.get(periodKey);
        if (ReportType.BUDGET.getCode().equals(reportType)) {
            if (item == null) {
                item = new BudgetItem(0L, null);
                budgetByPeriod.put(periodKey, item);
                item.income = 0L;
                item.expense = 0L;
                item.balance = 0L;
                item.plannedBalance = 0L;
                item.plannedExpense = 0L;
                item.plannedIncome = 0L;
            }
            if (TransactionDirection.isIncoming(direction)) {
                item.income += amount;
                item.balance += amount;
            } else {
                item.expense += amount;
                item.balance -= amount;
            }
        } else if (ReportType.PLANNED.getCode().equals(reportType)) {
            if (item == null) {
                item = new BudgetItem(0L, null);
                budgetByPeriod.put(periodKey, item);
                item.income = 0L;
                item.expense = 0L;
                item.balance = 0L;
                item.plannedBalance = 0L;
                item.plannedExpense = 0L;
                item.plannedIncome = 0L;
            }
            if (TransactionDirection.isIncoming(direction)) {
                item.plannedIncome += amount;
                item.plannedBalance += amount;
            } else {
                item.plannedExpense += amount;
                item.plannedBalance -= amount;
            }
        } else {
            // Other report types keep one summed amount per period, created with the first amount
            // seen.
            if (item != null) {
                item.amount += amount;
            } else {
                budgetByPeriod.put(periodKey, new BudgetItem(0L, amount));
            }
        }
    }

    /**
     * Rebuilds dynamics tables.
     */
    private void rebuildTables(String reportType, String periodType, String sortedBy) {
        String title;
        String sortMark = "&nbsp;&nbsp;&nbsp;";

        // Table views are looked up only when not yet bound, so bindViews or an earlier call
        // supplies them on later rebuilds.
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
        // A null sortedBy means a full rebuild after loading and clears all four tables; a sort
        // request keeps the header tables, whose title cell is updated and whose period row and
        // spacer are replaced further down.
        if (sortedBy == null) {
            dataTable.removeAllViews();
            headerTable.removeAllViews();
            fixedHeaderTable.removeAllViews();
            fixedColumnTable.removeAllViews();
        } else {
            fixedColumnTable.removeAllViews();
            dataTable.removeAllViews();
        }
        // The first build sorts by name ascending and marks the title with a down arrow.
        // Afterwards, a first click on "SBFC" after another column sorts ascending; a numeric tag
        // that is a period key sorts ascending by that column's expense; repeating the current tag
        // flips the direction.
        boolean isNum = AppUtils.isNumeric(sortedBy);
        if (sortColumn != null && !"".equals(sortColumn)) {
            if ("SBFC".equals(sortedBy) && !sortColumn.equals(sortedBy)) {
                sortMark = " &darr;";
                sortAscending = true;
                sortBySbfc("SBFC", true);
            } else if (isNum && periodKeys.contains(Long.valueOf(sortedBy)) && !sortColumn.equals(sortedBy)) {
                sortAscending = true;
                final int index = periodKeys.indexOf(Long.valueOf(sortedBy));
                // Compares groups by the expense of the same column index, so every group at every
                // level must hold an item at that index, which findOrCreateGroup guarantees.
                Comparator periodComparator = new Comparator() {
                    public int compareGroups(ReportGroup first, ReportGroup second) {
                        return first.rows.get(index).expense.compareTo(second.rows.get(index).expense);
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareGroups((ReportGroup) o1, (ReportGroup) o2);
                    }
                };
                sortGroups(periodComparator);
            } else {
                // When the name sort is repeated, the arrow is chosen before the flip: the current
                // sortAscending true shows an up arrow and the list is then sorted descending. For
                // tags other than "SBFC" the spacing mark stays and sortBySbfc does not reorder.
                sortMark = "SBFC".equals(sortedBy) ? (sortAscending ? " &uarr;" : " &darr;") : sortMark;
                sortAscending = !sortAscending;
                sortBySbfc(sortedBy, sortAscending);
            }
            sortColumn = sortedBy;
        } else {
            sortMark = " &darr;";
            sortAscending = true;
            sortBySbfc("SBFC", true);
            sortColumn = "SBFC";
        }
        // The title names the group kind of the report type; category is the fallback for every
        // other type.
        if (ReportType.EXPENSE_BY_PARTY.getCode().equals(reportType) || ReportType.INCOME_BY_PARTY.getCode().equals(reportType)) {
            title = getString(R.string.party);
        } else if (ReportType.EXPENSE_BY_PROJECT.getCode().equals(reportType) || ReportType.INCOME_BY_PROJECT.getCode().equals(reportType)) {
            title = getString(R.string.project);
        } else if (ReportType.EXPENSE_BY_ACCOUNT.getCode().equals(reportType) || ReportType.INCOME_BY_ACCOUNT.getCode().equals(reportType)) {
            title = getString(R.string.account);
        } else if (ReportType.EXPENSE_BY_PERSON.getCode().equals(reportType) || ReportType.INCOME_BY_PERSON.getCode().equals(reportType)) {
            title = getString(R.string.person);
        } else {
            title = getString(R.string.category);
        }
        CellTextBuilder c;
        c = new CellTextBuilder(getMainActivity());
        if (sortedBy == null) {
            TableRow tn;
            TableRow tn2;
            TableRow tn3;
            TableRow tn4;
            tn = new TableRow(getMainActivity());
            tn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            // Only this title cell gets a tag and a click listener, so a tap on it arrives in
            // onClick with "SBFC".
            tn.addView(
                    c.createTextView()
                            .setWrapLayout().setCenter()
                            .setText(AppUtils.fromHtml(title + sortMark))
                            .setTag("SBFC")
                            .setOnClickListener(this)
                            .setBold().setPadding(4, 8, 4, 8).applyTextSize()
                            .getTextView()
            );
            fixedHeaderTable.addView(tn);
            tn2 = new TableRow(getMainActivity());
            tn2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            for (final Long key : periodKeys) {
                String label = formatPeriodLabel(periodType, key);
                tn2.addView(
                        c.createTextView()
                                .setWrapLayout().setCenter().setText(label).setBold().applyTextSize().setPadding(20, 8, 4, 8)
                                .getTextView()
                );
            }
            // The total header is inserted at index 0 so it sits above the total column, which
            // addGroupRows also puts first.
            tn2.addView(c.createTextView()
                    .setWrapLayout().setCenter().setText(getString(R.string.total_txt)).setBold().applyTextSize().setPadding(20, 8, 4, 8)
                    .getTextView(), 0);
            headerTable.addView(tn2);
            tn3 = new TableRow(getMainActivity());
            tn3.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            // The header spacer is two pixels high with bottom padding; the frozen one spans one
            // cell and the scrolling one periodKeys.size()+1 cells.
            tn3.addView(
                    new SpacerBuilder(getMainActivity())
                            .createView()
                            .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 2, 1)
                            .setBackgroundColor(Color.rgb(0x33, 0x33, 0x33))
                            .setPadding(0, 0, 0, 10)
                            .getView()
            );
            fixedHeaderTable.addView(tn3);
            tn4 = new TableRow(getMainActivity());
            tn4.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            tn4.addView(
                    new SpacerBuilder(getMainActivity())
                            .createView()
                            .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 2, periodKeys.size() + 1)
                            .setBackgroundColor(Color.rgb(0x33, 0x33, 0x33))
                            .setPadding(0, 0, 0, 10)
                            .getView()
            );
            headerTable.addView(tn4);
        } else {
            TableRow tn2;
            TableRow tn4;
            ((TextView) ((TableRow) fixedHeaderTable.getChildAt(0)).getChildAt(0)).setText(
                    AppUtils.fromHtml(title + sortMark)
            );

            // On a sort only the rows are rebuilt; the period header row is rebuilt too, keeping
            // the header tables the same shape as after a full build.
            tn2 = new TableRow(getMainActivity());
            tn2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            for (final Long key : periodKeys) {
                String label = formatPeriodLabel(periodType, key);
                tn2.addView(
                        c.createTextView()
                                .setWrapLayout().setCenter().setText(label).setBold().applyTextSize().setPadding(20, 8, 4, 8)
                                .getTextView()
                );
            }
            tn2.addView(c.createTextView()
                    .setWrapLayout().setCenter().setText(getString(R.string.total_txt)).setBold().applyTextSize().setPadding(20, 8, 4, 8)
                    .getTextView(), 0);
            // Removing index 0 and inserting the new row there leaves the old spacer at index 1,
            // which is then removed so the fresh spacer added next becomes the second row again.
            headerTable.removeViewAt(0);
            headerTable.addView(tn2, 0);
            headerTable.removeViewAt(1);
            tn4 = new TableRow(getMainActivity());
            tn4.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            tn4.addView(
                    new SpacerBuilder(getMainActivity())
                            .createView()
                            .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 2, periodKeys.size() + 1)
                            .setBackgroundColor(Color.rgb(0x33, 0x33, 0x33))
                            .setPadding(0, 0, 0, 10)
                            .getView()
            );
            headerTable.addView(tn4);
        }

        // Shades get darker towards the root: with depth 4 the root rows blend 12% of the primary
        // colour into the background, level one 8%, level two 4% and level three none; with depth
        // 2 only root rows are shaded at 4%.
        int background1 = maxGroupDepth > 1
                ? ColorUtils.blendARGB(AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor), AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary), (maxGroupDepth - 1) * 0.04f)
                : 0;
        int background2 = maxGroupDepth > 2
                ? ColorUtils.blendARGB(AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor), AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary), (maxGroupDepth - 2) * 0.04f)
                : 0;
        int background3 = maxGroupDepth > 3
                ? ColorUtils.blendARGB(AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor), AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary), 0.04f)
                : 0;
        // Walks at most four levels, matching the deepest nesting addRowToHierarchy creates, and
        // indents names with dashes by level.
        for (ReportGroup level0 : rootGroups) {
            addGroupRows("", c, level0, reportType, background1);
            for (ReportGroup level1 : level0.children) {
                addGroupRows("- ", c, level1, reportType, background2);
                for (ReportGroup level2 : level1.children) {
                    addGroupRows("  -- ", c, level2, reportType, background3);
                    for (ReportGroup level3 : level2.children) {
                        addGroupRows("    --- ", c, level3, reportType, 0);
                    }
                }
            }
        }

        TableRow tn = new TableRow(getMainActivity());
        tn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        ((TableRow.LayoutParams) tn.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        tn.addView(
                c.createTextView()
                        .setWrapLayout().setText(getString(R.string.total_txt))
                        .setBold().setPadding(4, 8, 4, 8)
                        .applyTextSize().getTextView()
        );
        fixedColumnTable.addView(tn);

        // The totals row adds up either budget items or plain amounts, depending on report type.
        long totals = 0;
        tn = new TableRow(getMainActivity());
        tn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        long totalIncome = 0;
        long totalExpense = 0;
        long lastBalance = 0;
        for (final Long key : periodKeys) {
            // For BUDGET each column shows income, expense and balance; a column without an item
            // stays blank. The running sums add actual and planned together, and lastBalance keeps
            // the plannedBalance of the last filled column.
            if (ReportType.BUDGET.getCode().equals(reportType)) {
                BudgetItem item = budgetByPeriod.get(key);
                if (item != null) {
                    tn.addView(c.createTextView()
                            .setWrapLayout().setEndGravity()
                            .setText(AppUtils.fromHtml(buildBalanceLabel(
                                    item.income,
                                    item.expense,
                                    item.balance,
                                    item.plannedIncome,
                                    item.plannedExpense,
                                    item.plannedBalance
                            )))
                            .applyTextSize().setBold().setPadding(20, 8, 4, 8)
                            .getTextView());
                    totalIncome += item.income + item.plannedIncome;
                    totalExpense += item.expense + item.plannedExpense;
                    lastBalance = item.plannedBalance;
                } else {
                    tn.addView(c.createTextView()
                            .setWrapLayout().setEndGravity().setText("")
                            .applyTextSize().setPadding(20, 8, 4, 8)
                            .getTextView());
                }
            } else {
                // Periods without an entry count as 0 and show a blank cell.
                long amount = budgetByPeriod.indexOfKey(key) >= 0 ? budgetByPeriod.get(key).amount : 0;
                totals += amount;
                tn.addView(
                        c.createTextView()
                                .setWrapLayout().setEndGravity()
                                .setText(amount != 0 ? formatMoney(MoneyFormat.fromCents(amount)) : "")
                                .applyTextSize().setBold().setPadding(20, 8, 4, 8)
                                .getTextView()
                );
            }
        }
        // The total cell passes zeros as actuals and the sums as planned values, so non-zero
        // totals show in the planned colour and the balance line shows the last column's planned
        // balance.
        if (ReportType.BUDGET.getCode().equals(reportType)) {
            tn.addView(c.createTextView()
                    .setWrapLayout().setEndGravity()
                    .setText(AppUtils.fromHtml(buildBalanceLabel(
                            0,
                            0,
                            0,
                            totalIncome,
                            totalExpense,
                            lastBalance
                    )))
                    .applyTextSize().setBold().setPadding(20, 8, 4, 8)
                    .getTextView(), 0);
        } else {
            tn.addView(
                    c.createTextView()
                            .setWrapLayout().setEndGravity()
                            .setText(totals != 0 ? formatMoney(MoneyFormat.fromCents(totals)) : "")
                            .applyTextSize().setBold().setPadding(20, 8, 4, 8)
                            .getTextView(), 0
            );
        }
        dataTable.addView(tn);

        tn = new TableRow(getMainActivity());
        tn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        tn.addView(
                new SpacerBuilder(getMainActivity())
                        .createView()
                        .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 1, 1)
                        .setBackgroundColor(Color.rgb(0x33, 0x33, 0x33))
                        .getView()
        );
        fixedColumnTable.addView(tn);

        tn = new TableRow(getMainActivity());
        tn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        tn.addView(
                new SpacerBuilder(getMainActivity())
                        .createView()
                        .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 1, periodKeys.size() + 1)
                        .setBackgroundColor(Color.rgb(0x33, 0x33, 0x33))
                        .getView()
        );
        dataTable.addView(tn);

        // Runs after layout so measured sizes are known: the frozen column takes the widest of its
        // rows and the title cell, and each frozen row takes the height of the data row at the
        // same index, which lines up the name and amount rows.
        fixedColumnTable.post(new Runnable() {
            @Override
            public void run() {
                TableRow headerRow = (TableRow) fixedHeaderTable.getChildAt(0);
                int width = headerRow.getMeasuredWidth();
                for (int i = 0; i < fixedColumnTable.getChildCount(); i++) {
                    if (width < fixedColumnTable.getChildAt(i).getMeasuredWidth()) {
                        width = fixedColumnTable.getChildAt(i).getMeasuredWidth();
                    }
                }
                headerRow.getChildAt(0).setLayoutParams(new TableRow.LayoutParams(width, headerRow.getMeasuredHeight()));
                for (int i = 0; i < fixedColumnTable.getChildCount(); i++) {
                    TableRow row = (TableRow) fixedColumnTable.getChildAt(i);
                    row.getChildAt(0).setLayoutParams(new TableRow.LayoutParams(width, dataTable.getChildAt(i).getMeasuredHeight()));
                }
            }
        });

        // Matches each header cell with the first data row's cell: a narrower header cell is
        // widened; otherwise every other data row from index 0, skipping the spacers, gets the
        // header width at that column.
        dataTable.post(new Runnable() {
            @Override
            public void run() {
                if (dataTable.getChildCount() > 0) {
                    TableRow hrow = (TableRow) headerTable.getChildAt(0);
                    TableRow drow = (TableRow) dataTable.getChildAt(0);
                    for (int col = 0; col < drow.getChildCount(); col++) {
                        if (hrow.getChildAt(col).getMeasuredWidth() < drow.getChildAt(col).getMeasuredWidth()) {
                            hrow.getChildAt(col).setLayoutParams(
                                    new TableRow.LayoutParams(
                                            drow.getChildAt(col).getMeasuredWidth(),
                                            hrow.getChildAt(col).getMeasuredHeight()
                                    )
                            );
                        } else {
                            for (int i = 0; i < dataTable.getChildCount(); i += 2) {
                                View cell = ((TableRow) dataTable.getChildAt(i)).getChildAt(col);
                                cell.setLayoutParams(
                                        new TableRow.LayoutParams(
                                                hrow.getChildAt(col).getMeasuredWidth(),
                                                cell.getMeasuredHeight()
                                        )
                                );
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sorts from the deepest level up to the roots, down to the fourth level. Collections.sort is
     * stable, so groups that compare equal keep their earlier order.
     */
    private void sortGroups(Comparator comparator) {
        for (ReportGroup level0 : rootGroups) {
            for (ReportGroup level1 : level0.children) {
                for (ReportGroup level2 : level1.children) {
                    Collections.sort(level2.children, comparator);
                }
                Collections.sort(level1.children, comparator);
            }
            Collections.sort(level0.children, comparator);
        }
        Collections.sort(rootGroups, comparator);
    }

    /**
     * Builds an SQL query that reads the balances per currency.
     */
    private String buildTotalsQuery(long fromDate, long toDate, long accountId, long currencyId) {
        // Builds one balance per currency as the sum of two parts: for each account and currency,
        // the T22 rows at the latest L4 before fromDate, plus the T23 movements from fromDate to
        // toDate inclusive. For example 10000 at the last point before the range, 2500 in and 1000
        // out gives 11500.
        StringBuilder sq = new StringBuilder();
        sq.append("SELECT ");
        sq.append("C46");
        sq.append(",SUM(");
        sq.append("L10");
        sq.append(") AS  ");
        sq.append("L10");
        sq.append(" FROM (");
        sq.append("SELECT x.");
        sq.append("C46");
        sq.append(", SUM(x.");
        sq.append("L10");
        sq.append(") AS ");
        sq.append("L10");
        sq.append(" FROM ").append("T22").append(" x ");
        // The correlated subquery finds, per account and currency, the latest L4 strictly before
        // fromDate, so only that most recent point of each account counts.
        sq.append(" WHERE x.").append("L4");
        sq.append(" = (SELECT MAX(c.").append("L4");
        sq.append(") FROM ").append("T22").append(" c WHERE ");
        sq.append(" c.");
        sq.append("C75");
        sq.append(" = x.");
        sq.append("C75");
        sq.append(" AND c.");
        sq.append("L4");
        sq.append(" <'");
        sq.append(fromDate);
        sq.append("' ");
        if (currencyId > 0) {
            sq.append(" AND c.").append("C46").append(" = '").append(currencyId).append("' ");
        }
        if (accountId > 0) {
            sq.append(" AND c.").append("C75").append(" = '").append(accountId).append("' ");
        }
        sq.append(" AND c.").append("C46").append(" = x.").append("C46").append(" )");
        if (currencyId > 0) {
            sq.append(" AND x.").append("C46").append(" = '").append(currencyId).append("' ");
        }
        if (accountId > 0) {
            sq.append(" AND x.").append("C75").append(" = '").append(accountId).append("' ");
        }
        sq.append(" GROUP BY x.").append("C46");
        sq.append(" UNION ALL ");
        sq.append("SELECT x.");
        sq.append("C46");
        // Directions in getBalanceSqlCodes add the amount and every other direction subtracts it.
        sq.append(", SUM(CASE WHEN x.").append("C74").append(" IN (").append(TransactionDirection.getBalanceSqlCodes()).append(") THEN x.").append("L10").append(" ELSE -x.").append("L10").append(" END) AS ").append("L10");
        sq.append(" FROM ").append("T23").append(" x WHERE x.").append("L4").append(" >= '").append(fromDate).append("' AND x.").append("L4").append(" <= '").append(toDate).append("' ");
        if (currencyId > 0) {
            sq.append(" AND x.").append("C46").append(" = '").append(currencyId).append("' ");
        }
        if (accountId > 0L) {
            sq.append(" AND x.").append("C75").append(" = '").append(accountId).append("' ");
        }
        sq.append(" GROUP BY x.").append("C46").append(" ) AS b");
        // Currencies whose combined sum is zero are left out, so sumPeriodAmounts never converts
        // an empty balance.
        sq.append(" GROUP BY ").append(" b.").append("C46").append(" HAVING sum(b.").append("L10").append(") <> 0 ");
        return sq.toString();
    }

    /**
     * Formats a period label in the chart axis.
     */
    private String formatPeriodLabel(String periodType, long date) {
        String label;
        // Month columns show only the month name, quarter and half-year columns show month and
        // two-digit year, year columns the year, and day and week columns the day pattern built in
        // onCreateView.
        if (PeriodType.MONTH.getCode().equals(periodType)) {
            label = monthFormat.format(new Date(date));
        } else if (PeriodType.QUARTER.getCode().equals(periodType) || PeriodType.HALF_YEAR.getCode().equals(periodType)) {
            label = monthYearFormat.format(new Date(date));
        } else if (PeriodType.YEAR.getCode().equals(periodType)) {
            label = yearFormat.format(new Date(date));
        } else {
            label = dayFormat.format(new Date(date));
        }
        return label;
    }

    /**
     * Opens the editor of the group's item.
     */
    private void openDetailFragment(long groupId, String reportType) {
        // Opens the editor that matches the report's group kind with the group id, mirroring the
        // title choice in rebuildTables; category editing is the fallback.
        MoneyRecord record = new MoneyRecord();
        record.id = groupId;
        if (ReportType.EXPENSE_BY_PARTY.getCode().equals(reportType) || ReportType.INCOME_BY_PARTY.getCode().equals(reportType)) {
            getMainActivity().openScreen(PartyFragment.class, true, record);
        } else if (ReportType.EXPENSE_BY_PROJECT.getCode().equals(reportType) || ReportType.INCOME_BY_PROJECT.getCode().equals(reportType)) {
            getMainActivity().openScreen(ProjectFormFragment.class, true, record);
        } else if (ReportType.EXPENSE_BY_ACCOUNT.getCode().equals(reportType) || ReportType.INCOME_BY_ACCOUNT.getCode().equals(reportType)) {
            getMainActivity().openScreen(AccountEditorFragment.class, true, record);
        } else if (ReportType.EXPENSE_BY_PERSON.getCode().equals(reportType) || ReportType.INCOME_BY_PERSON.getCode().equals(reportType)) {
            getMainActivity().openScreen(FamilyEditFragment.class, true, record);
        } else {
            getMainActivity().openScreen(CategoryEditor.class, true, record);
        }
    }

    /**
     * Sorts report group rows by name.
     */
    private void sortBySbfc(final String by, final boolean ascending) {
        // Only the tag "SBFC" sorts; any other tag leaves the order unchanged.
        if (by.equals("SBFC")) {
            Comparator nameComparator = new Comparator() {
                public int compareGroups(ReportGroup first, ReportGroup second) {
                    // Groups with a null name compare as equal to every group, so they keep their
                    // place relative to others under the stable sort.
                    if (first.name != null && second.name != null) {
                        return ascending ?
                                first.name.compareTo(second.name) :
                                second.name.compareTo(first.name);
                    } else {
                        return 0;
                    }
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareGroups((ReportGroup) o1, (ReportGroup) o2);
                }
            };
            sortGroups(nameComparator);
        }
    }

    /**
     * Initializes pager.
     */
    private void setupPager(View view) {
        // Both pages receive this fragment through setReport, after which they hand their pane
        // views back through setPaneView.
        summaryFragment = new MoneyDynamicsChartFragment();
        summaryFragment.setReport(this);
        detailFragment = new MoneyDynamicsTableFragment();
        detailFragment.setReport(this);
        pages.clear();
        pages.add(summaryFragment);
        pages.add(detailFragment);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabsAdapter(this, getChildFragmentManager(), pages));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The selected page is stored in preference S63 so onViewCreated can reopen the
                // same page next time.
                AppUtils.updatePageDots(getActivity(), pageDots, position, 2);
                BaseActivity.getDefaultPrefs().edit()
                        .putInt("S63", position).apply();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void openFilter() {
        // Shows the filter dialog for this report on the activity's fragment manager.
        MoneyDynamicsFilterDialog.newInstance(this)
                .show(getMainActivity().getSupportFragmentManager(), MoneyDynamicsFilterDialog.class.getName());
    }

    @Override
    public SavedReportKind getReportType() {
        return SavedReportKind.MONEY_DYNAMICS;
    }

    @Override
    protected void reloadData() {
        // The defaults are written first, applySavedSelection then overrides them, and a saved
        // report (B39) overrides both. This order decides which source wins.
        Bundle f = getArguments();
        // The default range runs from the start of the week that contains the first day of the
        // current month to the end of the month, with weekly columns, the BUDGET report and the
        // base currency mode.
        f.putLong("B5", AppUtils.startOfWeek(getCurrentPeriodStart(), mondayFirst));
        f.putLong("B6", AppUtils.endOfMonth(System.currentTimeMillis()));
        f.putString("B43", PeriodType.WEEK.getCode());
        f.putString("B7", ReportType.BUDGET.getCode());
        f.putString("B54", ReportCurrency.BASE.getCode());

        applySavedSelection(f);

        // A positive B39 loads a saved report whose fields replace the defaults and the saved
        // selection; without it the earlier values stay.
        long id = f.getLong("B39", 0);
        if (id > 0) {
            Cursor cursor = queryReports(id);
            if (cursor != null) {
                cursor.moveToFirst();
                // Start and end pass the saved C9 value together with the stored L5 or L6 through
                // DateBehavior, rather than being copied as they are.
                f.putLong("B5", DateBehavior.resolveStart(
                        cursor.getString(cursor.getColumnIndex("C9")),
                        cursor.getLong(cursor.getColumnIndex("L5"))
                ));
                f.putLong("B6", DateBehavior.resolveEnd(
                        cursor.getString(cursor.getColumnIndex("C9")),
                        cursor.getLong(cursor.getColumnIndex("L6"))
                ));
                f.putString("B7", cursor.getString(cursor.getColumnIndex("L20")));
                f.putString("B43", cursor.getString(cursor.getColumnIndex("L21")));
                f.putBoolean("B53", cursor.getInt(cursor.getColumnIndex("M19")) == 1);
                f.putString("B54", cursor.getString(cursor.getColumnIndex("M26")));
                // Each saved filter is written only when its id is positive, so a saved report
                // without that filter keeps whatever value was already in the arguments.
                long idn = cursor.getLong(cursor.getColumnIndex("C26"));
                if (idn > 0) {
                    f.putLongArray("B41", new long[]{idn});
                    f.putStringArray("B42", new String[]{cursor.getString(cursor.getColumnIndex("C27"))});
                }
                idn = cursor.getLong(cursor.getColumnIndex("C83"));
                if (idn > 0) {
                    f.putLong("B31", idn);
                    f.putString("B32", cursor.getString(cursor.getColumnIndex("C87")));
                }
                idn = cursor.getLong(cursor.getColumnIndex("C42"));
                if (idn > 0) {
                    f.putLong("B10", idn);
                    f.putString("B11", cursor.getString(cursor.getColumnIndex("C45")));
                }
                idn = cursor.getLong(cursor.getColumnIndex("C46"));
                if (idn > 0) {
                    f.putLong("B8", idn);
                    f.putString("B9", cursor.getString(cursor.getColumnIndex("C47")));
                }
                idn = cursor.getLong(cursor.getColumnIndex("C75"));
                if (idn > 0) {
                    f.putLong("B14", idn);
                    f.putString("B15", cursor.getString(cursor.getColumnIndex("C76")));
                }
                cursor.close();
            }
        }
    }

    @Override
    public boolean needsReload() {
        // Always asks for a reload.
        return true;
    }

    public void bindViews() {
        // Runs only after both pager panes have delivered their views, since the tables and chart
        // are found through getView() and loading needs them all.
        if (tableTopView != null && tableBottomView != null) {
            dataTable = (TableLayout) getView().findViewById(R.id.table_data);
            headerTable = (TableLayout) getView().findViewById(R.id.table_header);
            fixedColumnTable = (TableLayout) getView().findViewById(R.id.fixed_column);
            fixedHeaderTable = (TableLayout) getView().findViewById(R.id.fixed_header);
            dataScroll = (HorizontalScrollView) getView().findViewById(R.id.table_data_scroll);
            headerScroll = (HorizontalScrollView) getView().findViewById(R.id.table_header_scroll);
            headerScroll.setHorizontalScrollBarEnabled(false);
            headerScroll.setVerticalScrollBarEnabled(false);
            // The two listeners mirror each other's scroll offset; View.scrollTo does nothing when
            // the offset is already equal, so the mirroring settles after one step.
            dataScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int left = dataScroll.getScrollX();
                    int top = dataScroll.getScrollY();
                    headerScroll.scrollTo(left, top);
                }
            });
            headerScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int left = headerScroll.getScrollX();
                    int top = headerScroll.getScrollY();
                    dataScroll.scrollTo(left, top);
                }
            });

            // The chart reports selections to this fragment and shows the no-data text when the
            // loaded data is empty.
            lineChart = (LineChart) getView().findViewById(R.id.chart);
            lineChart.setOnChartValueSelectedListener(this);
            lineChart.setNoDataText(getString(R.string.no_data_found));

            lineChart.setHighlightPerTapEnabled(true);
            // enable touch gestures
            lineChart.setTouchEnabled(true);
            lineChart.getDescription().setEnabled(false);

            // enable scaling and dragging
            lineChart.setDragEnabled(true);
            lineChart.setScaleEnabled(true);
            lineChart.setDrawGridBackground(false);

            // if disabled, scaling can be done on x- and y-axis separately
            lineChart.setPinchZoom(true);

            lineChart.animateX(1800);

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setTextSize(10f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setTextColor(textColor);
            // The x axis starts at 0 because entries are placed at column indexes 0 to n-1.
            xAxis.setAxisMinimum(0);

            YAxis leftAxis = lineChart.getAxisLeft();
            leftAxis.setDrawGridLines(true);
            // The left axis is allowed not to start at zero, so balances far from zero still use
            // the full height.
            leftAxis.setStartAtZero(false);
            leftAxis.setTextColor(textColor);

            YAxis rightAxis = lineChart.getAxisRight();
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);
            lineChart.getLegend().setTextColor(textColor);
            lineChart.getLegend().setTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize));
            // Starts the first load once the chart and tables are bound.
            isTrashLearned();
        }
    }

    @Override
    public void isTrashLearned() {
        // Without a bound chart this call goes to openSettings instead of loading.
        if (lineChart == null) {
            openSettings();
        } else {
            // Per-load state is reset first, so values from a previous filter never leak into the
            // new report.
            maxGroupDepth = 0;
            currencyLabel = currencyCode;
            selectedCurrencyId = defaultCurrencyId;
            Bundle arguments = getArguments();
            final long startDate = arguments.getLong("B5", getCurrentPeriodStart());
            final long endDate = arguments.getLong("B6", AppUtils.endOfMonth(System.currentTimeMillis()));
            final long accountId = arguments.getLong("B14", 0);
            final long extraFilterId = arguments.getLong("B31", 0);
            final long projectId = arguments.getLong("B10", 0);
            final long[] categoryIds = arguments.getLongArray("B41");
            final String periodType = arguments.getString("B43", PeriodType.WEEK.getCode());
            final String reportType = arguments.getString("B7", ReportType.BUDGET.getCode());
            final long currencyId = arguments.getLong("B8", 0);
            final boolean includeCorr = arguments.getBoolean("B53", false);
            final String currencyMode = arguments.getString("B54", ReportCurrency.BASE.getCode());
            // Currency choice: an explicit currency filter wins and supplies its own label;
            // otherwise a mode other than BASE reads label and id from preferences K55 and K54; in
            // BASE mode the defaults stay.
            if (currencyId > 0) {
                currencyLabel = arguments.getString("B9", "ERR");
                selectedCurrencyId = currencyId;
            } else if (!ReportCurrency.BASE.getCode().equals(currencyMode)) {
                Map<String, ?> prefs = getMainActivity().getAppPrefs().getAll();
                currencyLabel = (String) prefs.get("K55");
                selectedCurrencyId = (Long) prefs.get("K54");
            }
            final String query = buildTransactionQuery(startDate, endDate, accountId, projectId, periodType, categoryIds, reportType, currencyId, includeCorr, ReportCurrency.fromCode(currencyMode), extraFilterId);
            Cursor co = HandyApplication.getDatabase().getReadableDatabase().rawQuery(query, new String[]{});
            long date = startDate;
            long periodEnd;
            long periodStart;
            long tot = 0;

            // All shared lists are cleared before the column walk, because findOrCreateGroup
            // copies periodTotals and must see only the new columns.
            periodKeys.clear();
            periodTotals.clear();
            rootGroups.clear();
            periodBounds.clear();
            budgetByPeriod.clear();
            categoryLabels.clear();

            // Walks from the start date one period at a time while the date stays on or before the
            // end date. For monthly columns, a range that touches three months gives three keys,
            // the first being the start of the start date's month even when the range begins
            // later.
            while (date <= endDate) {
                if (PeriodType.MONTH.getCode().equals(periodType)) {
                    periodStart = AppUtils.startOfMonth(date);
                    periodEnd = AppUtils.endOfMonth(periodStart);
                } else if (PeriodType.WEEK.getCode().equals(periodType)) {
                    periodStart = AppUtils.startOfWeek(date, mondayFirst);
                    periodEnd = AppUtils.endOfDay(AppUtils.addDays(periodStart, 6));
                } else if (PeriodType.QUARTER.getCode().equals(periodType)) {
                    periodStart = AppUtils.startOfQuarter(date);
                    periodEnd = AppUtils.endOfQuarter(periodStart);
                } else if (PeriodType.HALF_YEAR.getCode().equals(periodType)) {
                    periodStart = AppUtils.startOfHalfYear(date);
                    periodEnd = AppUtils.endOfHalfYear(periodStart);
                } else if (PeriodType.YEAR.getCode().equals(periodType)) {
                    periodStart = AppUtils.startOfYear(date);
                    periodEnd = AppUtils.endOfYear(periodStart);
                } else {
                    periodStart = AppUtils.truncateToDay(date);
                    periodEnd = AppUtils.endOfDay(periodStart);
                }
                // Bounds are added in pairs before the key, so index 2i and 2i+1 always belong to
                // column i.
                periodBounds.add(periodStart);
                periodBounds.add(periodEnd);
                long periodKey = getPeriodKeyStart(periodStart, periodType);
                if (ReportType.BUDGET.getCode().equals(reportType)) {
                    // BUDGET templates carry four zeroed values; other report types carry a single
                    // zero amount.
                    periodTotals.add(new BudgetItem(periodKey, 0L, 0L, 0L, 0L));
                } else {
                    periodTotals.add(new BudgetItem(periodKey, 0L));
                }
                periodKeys.add(periodKey);
                // The next date is computed from the period start, not from the input date, so
                // every following column begins exactly on a period boundary.
                if (PeriodType.MONTH.getCode().equals(periodType)) {
                    date = AppUtils.addMonthsToMillis(periodStart, 1);
                } else if (PeriodType.WEEK.getCode().equals(periodType)) {
                    date = AppUtils.addDays(periodStart, 7);
                } else if (PeriodType.QUARTER.getCode().equals(periodType)) {
                    date = AppUtils.addMonthsToMillis(periodStart, 3);
                } else if (PeriodType.HALF_YEAR.getCode().equals(periodType)) {
                    date = AppUtils.addMonthsToMillis(periodStart, 6);
                } else if (PeriodType.YEAR.getCode().equals(periodType)) {
                    date = AppUtils.addYearsToMillis(periodStart, 1);
                } else {
                    date = AppUtils.addDays(periodStart, 1);
                }
            }
            if (co != null && co.getCount() > 0) {
                while (co.moveToNext()) {
                    String direction;
                    long amount;
                    // L5 is the period start computed in SQL; getPeriodKeyStart reduces it the
                    // same way the column keys were reduced so the row lands in its column.
                    date = co.getLong(co.getColumnIndex("L5"));
                    String name = co.getString(co.getColumnIndex("C27"));
                    amount = co.getLong(co.getColumnIndex("L18"));
                    long rawAmount = co.getLong(co.getColumnIndex("L10"));
                    long groupId = co.getLong(co.getColumnIndex("C26"));
                    direction = co.getString(co.getColumnIndex("C74"));
                    // With an explicit currency filter the raw L10 sum is used instead of the
                    // currency-mode sum L18.
                    if (currencyId > 0) {
                        amount = rawAmount;
                    }
                    if (ReportType.EXPENSE_BY_CATEGORY.getCode().equals(reportType)
                            || ReportType.EXPENSE_BY_PARTY.getCode().equals(reportType)
                            || ReportType.EXPENSE_BY_ACCOUNT.getCode().equals(reportType)
                            || ReportType.EXPENSE_BY_PERSON.getCode().equals(reportType)
                            || ReportType.EXPENSE_BY_PROJECT.getCode().equals(reportType)) {
                        // In expense reports correction rows have their sign flipped, so a
                        // correction summed at -300 adds 300 to the expense.
                        if (TransactionDirection.CORRECTION.getCode().equals(direction)) {
                            amount = -amount;
                        }
                    }
                    // Transactions whose group row is missing get the unknown-category label, so
                    // they still form a visible group.
                    if (name == null) {
                        name = getString(R.string.unknown_report_category);
                    }
                    date = getPeriodKeyStart(date, periodType);
                    if (isSmartGridEnabled()) {
                        addRowToHierarchy(reportType, co, name, groupId, direction, amount, date,
                                co.getString(co.getColumnIndex("C30")),
                                co.getLong(co.getColumnIndex("C36")),
                                co.getString(co.getColumnIndex("C29")),
                                co.getLong(co.getColumnIndex("C35")),
                                co.getString(co.getColumnIndex("C28")),
                                co.getLong(co.getColumnIndex("C34"))
                        );
                    } else {
                        addToGroupTotal(
                                findOrCreateGroup(groupId, name, co.getString(co.getColumnIndex("C7")), rootGroups),
                                date, amount, reportType, direction
                        );
                    }
                    // Every row also feeds budgetByPeriod, and tot collects the overall sum shown
                    // for non-budget reports.
                    addAmountToBudget(reportType, direction, amount, date);
                    tot += amount;
                }
            }
            co.close();
            // For BUDGET the balance of each column is replaced by the account balance at that
            // column's end, overwriting the balance addAmountToBudget built from income and
            // expense. The total label then shows the last column's balance, or 0 when there are
            // no columns.
            if (ReportType.BUDGET.getCode().equals(reportType)) {
                int indx = 0;
                long balance = 0;
                for (Long key : periodKeys) {
                    balance = sumPeriodAmounts(periodBounds.get(indx * 2 + 1), accountId, currencyId);
                    indx++;
                    BudgetItem item = budgetByPeriod.get(key);
                    if (item != null) {
                        item.balance = balance;
                        item.plannedBalance = balance;
                    } else {
                        item = new BudgetItem(0L, null);
                        budgetByPeriod.put(key, item);
                        item.income = 0L;
                        item.expense = 0L;
                        item.balance = balance;
                        item.plannedIncome = 0L;
                        item.plannedExpense = 0L;
                        item.plannedBalance = balance;
                    }
                }
                ((TextView) getView().findViewById(R.id.total)).setText(getString(R.string.total_lbl)
                        + " " + formatMoney(MoneyFormat.fromCents(balance)) + " " + currencyLabel);
            } else {
                ((TextView) getView().findViewById(R.id.total)).setText(getString(R.string.total_lbl)
                        + " " + formatMoney(MoneyFormat.fromCents(tot)) + " " + currencyLabel);
            }
            // Planned operations are added after the balances are set, which the carry inside
            // accumulatePeriodRows requires.
            if (ReportType.BUDGET.getCode().equals(reportType)) {
                accumulatePeriodRows(endDate, periodType, currencyId, projectId, accountId, categoryIds);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            LineDataSet dset;
            // BUDGET draws three series per column: income and expense each including planned
            // amounts, and the planned balance; a column without an entry is drawn at 0.
            if (ReportType.BUDGET.getCode().equals(reportType)) {
                ArrayList<Entry> values1 = new ArrayList<Entry>();
                ArrayList<Entry> values2 = new ArrayList<Entry>();
                ArrayList<Entry> values3 = new ArrayList<Entry>();
                for (int i1 = 0; i1 < periodKeys.size(); i1++) {
                    if (budgetByPeriod.indexOfKey(periodKeys.get(i1)) >= 0) {
                        BudgetItem item = budgetByPeriod.get(periodKeys.get(i1));
                        values1.add(new Entry(i1, MoneyFormat.fromCents(item.income + item.plannedIncome).floatValue()));
                        values2.add(new Entry(i1, MoneyFormat.fromCents(item.expense + item.plannedExpense).floatValue()));
                        values3.add(new Entry(i1, MoneyFormat.fromCents(item.plannedBalance).floatValue()));
                    } else {
                        values1.add(new Entry(i1, 0f));
                        values2.add(new Entry(i1, 0f));
                        values3.add(new Entry(i1, 0f));
                    }
                }
                int color = AppUtils.getAppColor(R.color.income);
                dset = new LineDataSet(values1, getString(R.string.income));
                dset.setAxisDependency(YAxis.AxisDependency.LEFT);
                dset.setColor(color);
                dset.setCircleColor(color);
                dset.setLineWidth(2f);
                dset.setCircleRadius(3f);
                dset.setFillAlpha(65);
                dset.setFillColor(color);
                dset.setDrawCircleHole(false);
                dset.setHighLightColor(Color.rgb(244, 117, 117));
                dset.setValueFormatter(new PositiveValueFormatter());
                dataSets.add(dset);
                color = AppUtils.getAppColor(R.color.expense);
                dset = new LineDataSet(values2, getString(R.string.expense));
                dset.setAxisDependency(YAxis.AxisDependency.LEFT);
                dset.setColor(color);
                dset.setCircleColor(color);
                dset.setLineWidth(2f);
                dset.setCircleRadius(3f);
                dset.setFillAlpha(65);
                dset.setFillColor(color);
                dset.setDrawCircleHole(false);
                dset.setHighLightColor(Color.rgb(244, 117, 117));
                dset.setValueFormatter(new PositiveValueFormatter());
                dataSets.add(dset);
                color = AppUtils.getAppColor(R.color.balance);
                dset = new LineDataSet(values3, getString(R.string.balance));
                dset.setAxisDependency(YAxis.AxisDependency.LEFT);
                dset.setColor(color);
                dset.setCircleColor(color);
                dset.setLineWidth(2f);
                dset.setCircleRadius(3f);
                dset.setFillAlpha(65);
                dset.setFillColor(color);
                dset.setDrawCircleHole(false);
                dset.setHighLightColor(Color.rgb(244, 117, 117));
                dset.setValueFormatter(new PositiveValueFormatter());
                dataSets.add(dset);
            } else {
                ArrayList<ReportGroup> grps = rootGroups;
                // A single root group that has children is replaced by its children, so the chart
                // shows one line per subgroup instead of one flat line.
                if (grps.size() == 1 && grps.get(0).children.size() > 0) {
                    grps = grps.get(0).children;
                }
                for (ReportGroup group : grps) {
                    int indx = 0;
                    ArrayList<Entry> values = new ArrayList<Entry>();
                    for (BudgetItem item : group.rows) {
                        if (item.amount != null) {
                            values.add(new Entry(indx, MoneyFormat.fromCents(item.amount).floatValue(), indx));
                        } else {
                            values.add(new Entry(indx, 0f));
                        }
                        indx++;
                    }
                    // The line colour is parsed from the group's comment, which the queries fill
                    // from the group's C7 column.
                    int color = AppUtils.parseColor(group.comment);
                    dset = new LineDataSet(values, group.name);
                    dset.setAxisDependency(YAxis.AxisDependency.LEFT);
                    dset.setColor(color);
                    dset.setCircleColor(color);
                    dset.setLineWidth(2f);
                    dset.setCircleRadius(3f);
                    dset.setFillAlpha(65);
                    dset.setFillColor(color);
                    dset.setDrawCircleHole(false);
                    dset.setHighLightColor(Color.rgb(244, 117, 117));
                    dset.setValueFormatter(new PositiveValueFormatter());
                    dataSets.add(dset);
                }
            }
            // Labels are built after the series so the x-axis formatter and onValueSelected can
            // map an index to its period name.
            for (Long key : periodKeys) {
                categoryLabels.add(formatPeriodLabel(periodType, key));
            }
            // The formatter truncates the float x position to an index into categoryLabels and
            // returns an empty string for positions it does not accept.
            lineChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    String label = "";
                    int v = Float.valueOf(value).intValue();
                    if (v > 0 && v < categoryLabels.size()) {
                        label = categoryLabels.get(v);
                    }
                    return label;
                }
            });
            LineData data = new LineData(dataSets);
            data.setValueTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize));
            // With more than three columns the point values are hidden to keep the chart readable;
            // up to three they are drawn in the text colour.
            if (periodKeys.size() > 3) {
                data.setValueTextColor(R.color.transparent);
                data.setDrawValues(false);
            } else {
                data.setValueTextColor(textColor);
                data.setDrawValues(true);
            }
            // The axis spans exactly the column indexes, from 0 to size-1.
            lineChart.getXAxis().setAxisMinimum(0);
            lineChart.getXAxis().setAxisMaximum(categoryLabels.size() - 1);
            lineChart.getXAxis().setLabelCount(categoryLabels.size() - 1);
            lineChart.setData(data);
            lineChart.zoom(0, 0, 0, 0);
            lineChart.invalidate();
            // sortAscending is flipped here because rebuildTables flips it again when the same
            // column is requested, so the direction shown before the reload is kept.
            if (sortColumn != null) {
                sortAscending = !sortAscending;
                rebuildTables(reportType, periodType, sortColumn);
            } else {
                rebuildTables(reportType, periodType, null);
            }
        }
    }

    /**
     * Called by each pager page with its view; bindViews starts loading once both have arrived,
     * whichever comes first.
     */
    public void setPaneView(boolean top, View view) {
        if (top) {
            tableTopView = view;
        } else {
            tableBottomView = view;
        }
        bindViews();
    }

    @Override
    public void onClick(View v) {
        // Only tagged views trigger a re-sort, and the filter values are read from the arguments
        // so the sort uses the same report and period type as the last load.
        onViewTouched(v);
        if (v.getTag() != null) {
            String sortedBy = v.getTag().toString();
            Bundle arguments = getArguments();
            String periodType = arguments.getString("B43", PeriodType.WEEK.getCode());
            String reportType = arguments.getString("B7", ReportType.BUDGET.getCode());
            rebuildTables(reportType, periodType, sortedBy);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View hostView = inflater.inflate(R.layout.report_money_dynamics_main, container, false);
        // Month columns use the standalone month abbreviation; quarter and half-year columns add a
        // two-digit year.
        monthFormat = new SimpleDateFormat("LLL", AppUtils.getCurrentLocale());
        monthYearFormat = new SimpleDateFormat("LLL/yy", AppUtils.getCurrentLocale());
        yearFormat = new SimpleDateFormat("yyyy", AppUtils.getCurrentLocale());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        // The day pattern comes from preference S11 with year and weekday prefix parts removed, so
        // "dd/MM/yyyy" becomes "dd/MM" and "EEE-dd/MM/yy" also becomes "dd/MM".
        String df = prefs.getString("S11", "dd/MM/yyyy");
        df = df.replace("/yyyy", "");
        df = df.replace("/yy", "");
        df = df.replace("EEE-", "");
        dayFormat = new SimpleDateFormat(df, AppUtils.getCurrentLocale());
        mondayFirst = prefs.getBoolean("S15", false);
        excludeCorrections = prefs.getBoolean("S62", false);
        // reloadData only prepares the arguments; the data itself loads later, when both panes are
        // bound. When the activity is busy this step is skipped and the loader's own defaults
        // apply.
        if (!getMainActivity().isBusy()) {
            reloadData();
        }
        // The text colour and currency fields are read here, before any load, because bindViews
        // and isTrashLearned use them.
        textColor = AppUtils.resolveThemeColor(getActivity().getTheme(), android.R.attr.editTextColor);
        SharedPreferences appPrefs = getMainActivity().getAppPrefs();
        currencyCode = appPrefs.getString("K7", "");
        defaultCurrencyId = appPrefs.getLong("K6", 0L);
        return hostView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The hidden flag goes only to the page the pager currently shows.
        if (viewPager.getCurrentItem() == 1) {
            detailFragment.setUserVisible(hidden);
        } else {
            summaryFragment.setUserVisible(hidden);
        }
        // Reloads when the fragment becomes visible again with a bound chart, so changes made
        // elsewhere show up.
        if (!hidden && lineChart != null && isAdded() && getMainActivity() != null) {
            isTrashLearned();
        }
    }

    @Override
    public void onNothingSelected() {
        ((TextView) getView().findViewById(R.id.details)).setText("");
    }

    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {
        getMainActivity().hapticFeedback(lineChart);
        // The detail line joins the series label, the period label of the tapped x position and
        // the formatted value with the report currency label.
        String series = lineChart.getLineData().getDataSetByIndex(highlight.getDataSetIndex()).getLabel();
        int x = Float.valueOf(entry.getX()).intValue();
        // An x position outside the label list shows an empty period name instead of throwing.
        String category = x >= 0 && x < categoryLabels.size() ? categoryLabels.get(x) : "";
        ((TextView) getView().findViewById(R.id.details)).setText(series +
                " - " + category +
                " - " + MoneyFormat.formatMoneyText(String.valueOf(entry.getY())) +
                " " + currencyLabel);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager is built first because the page dots and the restored page from preference S63
        // both rely on it.
        setupPager(view);
        pageDots = AppUtils.createPageDots(getActivity(), view, 2);
        int currentPage = BaseActivity.getDefaultPrefs().getInt("S63", 0);
        viewPager.setCurrentItem(currentPage);
        AppUtils.updatePageDots(getActivity(), pageDots, currentPage, 2);
    }

    @Override
    public String getAppName() {
        // Uses the money dynamics menu title as this screen's name.
        return getActivity().getString(R.string.main_menu_money_dynamics);
    }

    @Override
    public int getPosition() {
        // The same string resource id serves as this screen's position key.
        return R.string.main_menu_money_dynamics;
    }
}
