/*
 * Builds a report of signed balances and movements grouped by T8 entries and up to three of their
 * parents, shown both as a line chart and as a scrollable table with a fixed name column.
 * isTrashLearned reads the range, grouping period, filters and currency from the fragment
 * arguments, then lays out one column per period between an initial and a final column. It fills a
 * tree of ReportGroup nodes from three sources: opening balances from buildPeriodQuery go to the
 * initial column, grouped T21 movements from buildTransactionQuery go to their period column, and
 * balances at the end date go to the final column. Each amount is added to every ancestor node and
 * to a per-period total before the chart and rebuildTables redraw. Loading waits until both pager
 * pages have passed their views to setPageView, which runs setAdapter to find the chart and
 * tables.
 */
package com.beldetec.money.debtsdynamics;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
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
import com.beldetec.money.party.DebtType;
import com.beldetec.money.party.PartyFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.report.AbstractReportFragment;
import com.beldetec.money.report.BudgetItem;
import com.beldetec.money.report.ReportCurrency;
import com.beldetec.money.report.DateBehavior;
import com.beldetec.money.report.PeriodType;
import com.beldetec.money.report.PositiveValueFormatter;
import com.beldetec.money.report.ReportGroup;
import com.beldetec.money.report.SavedReportKind;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.CellTextBuilder;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.util.SpacerBuilder;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;
import com.beldetec.money.widget.TabsAdapter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class DebtsDynamicsReportFragment extends AbstractReportFragment implements View.OnClickListener, OnChartValueSelectedListener {
    /**
     * Null until setAdapter finds it; isTrashLearned treats null as "views not ready" and returns
     * early.
     */
    private LineChart chart;

    /**
     * Column keys in display order: 0 for the initial column, one key per period, then
     * Long.MAX_VALUE for the final column, which is appended only after the transaction pass.
     */
    private final ArrayList<Long> periodKeys = new ArrayList<>();
    /**
     * Template for every node's rows, with the same keys as the columns. It must hold all keys,
     * including Long.MAX_VALUE, before the first node is created, because findOrCreateNode copies
     * it at creation time.
     */
    private final ArrayList<BudgetItem> hierKeys = new ArrayList<>();
    private final ArrayList<ReportGroup> nodes = new ArrayList<>();
    /**
     * Start and end instant of each column as consecutive pairs, so column i uses entries 2i and
     * 2i+1. The initial pair is 0,0 and the final pair is Long.MAX_VALUE twice.
     */
    private final ArrayList<Long> periodsDates = new ArrayList<>();
    /**
     * Sum per period key of every amount passed to addPathAmounts, counted once per amount and not
     * once per tree level.
     */
    private final LongSparseArray<Long> totals = new LongSparseArray<>();
    /**
     * Deepest tree level reached in the current load, from 1 for flat rows up to 4. It is reset at
     * each load and sets row shading in rebuildTables.
     */
    private int depth = 0;
    /**
     * Defaults read from K7 and K6 in onCreateView and copied into currencySymbol and accountId at
     * the start of each load, before any filter overrides them.
     */
    private String savedCurrencySymbol;
    private Long savedAccountId;
    /**
     * X axis labels in column order; the formatter and onValueSelected both index into this list
     * by entry position.
     */
    private ArrayList<String> labels = new ArrayList<>();
    private View headerView;
    private TableLayout dataTable;
    private TableLayout headerTable;
    private HorizontalScrollView headerScroll;
    private HorizontalScrollView dataScroll;
    /**
     * Symbol shown next to totals and chart values for the current load.
     */
    private String currencySymbol;
    /**
     * Id that accumulateCursor converts balance amounts to; replaced by the party filter or by K54
     * when those apply.
     */
    private Long accountId;
    private SimpleDateFormat df;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat monthYearFormat;
    private SimpleDateFormat yearFormat;
    /**
     * Boxed and read in onCreateView before reloadData runs, because reloadData unboxes it.
     */
    private Boolean weekStartsOnSunday;
    private TableLayout fixedColumnTable;
    private TableLayout fixedHeaderTable;
    private int textColor;
    private View contentView;
    private ViewPager viewPager;
    /**
     * Pager pages in fixed order; onHiddenChanged chooses between them by the pager's current
     * index.
     */
    private final ArrayList<ActivityHost> pages = new ArrayList<>();
    private DebtsDynamicsChartFragment tableReportPage;
    private DebtsDynamicsTableFragment chartReportPage;
    /**
     * Dots under the pager, refreshed whenever the selected page changes.
     */
    private ArrayList<ImageView> pageIndicators;
    private String pendingTag = null;
    private boolean firstLoad = true;

    /**
     * Starts with an empty Bundle so getArguments is never null when reloadData writes defaults or
     * isTrashLearned reads them.
     */
    public DebtsDynamicsReportFragment() {
        setArguments(new Bundle());
    }

    /**
     * Returns the start of the current month. It is the default B5 in isTrashLearned and the base
     * of the default start in reloadData.
     */
    private long todayStart() {
        return AppUtils.startOfMonth(System.currentTimeMillis());
    }

    /**
     * Turns an instant into a column key: start of quarter, half year or year for those codes, and
     * start of day for every other code. Month and week keys stay equal to their aligned period
     * starts only if the input is already aligned, which the period loop and the L5 column
     * provide; addToNode matches keys exactly.
     */
    private long periodStart(long ms, String period) {
        if (PeriodType.QUARTER.getCode().equals(period)) {
            return AppUtils.startOfQuarter(ms);
        } else if (PeriodType.HALF_YEAR.getCode().equals(period)) {
            return AppUtils.startOfHalfYear(ms);
        } else if (PeriodType.YEAR.getCode().equals(period)) {
            return AppUtils.startOfYear(ms);
        }
        return AppUtils.startOfDay(ms);
    }

    /**
     * Searches one sibling list by id, so an id is unique only among its siblings. Name and
     * comment are set only when the node is created, and later calls with other values keep the
     * first ones. The new node gets its own copy of hierKeys as rows.
     */
    private ReportGroup findOrCreateNode(long id, String name, String comment, ArrayList<ReportGroup> list) {
        ReportGroup node = null;
        for (ReportGroup item : list) {
            if (id == item.id) {
                node = item;
                break;
            }
        }
        if (node == null) {
            node = new ReportGroup(id, name, comment, copyPeriods(hierKeys));
            list.add(node);
        }
        return node;
    }

    @Override
    public SavedReportKind getReportType() {
        return SavedReportKind.DEBTS_DYNAMICS;
    }

    /**
     * Balance per C83/C46 pair at monthStart. It takes the T20 rows with the latest L4 before the
     * start of that month, then adds the signed T21 movements from that instant up to monthStart.
     * projectId and categoryId are not used here.
     */
    private String buildPeriodQuery(long monthStart, long projectId, long categoryId, long partyId) {
        // For example, a monthStart on the 17th gives the start of the 1st. T20 is read strictly
        // before that instant, and T21 from it through the 17th.
        Long startBefore = AppUtils.startOfMonth(monthStart);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("v.C8").append(" AS ").append("C47");
        sql.append(",").append("v.id").append(" AS ").append("C46");
        sql.append(",").append("u.C8").append(" AS ").append("C87");
        sql.append(",").append("u.L20").append(" AS ").append("C91");
        sql.append(",").append("b.C83").append(" AS ").append("C83");
        sql.append(",").append("k.C8").append(" AS ").append("C88");
        sql.append(",").append("l.C8").append(" AS ").append("C89");
        sql.append(",").append("m.C8").append(" AS ").append("C90");
        sql.append(",").append("k.id").append(" AS ").append("C84");
        sql.append(",").append("l.id").append(" AS ").append("C85");
        sql.append(",").append("m.id").append(" AS ").append("C86");
        sql.append(",").append("SUM(L10)").append(" AS ").append(" L10");
        sql.append(" FROM (");
        // First branch: for each C83 and C46 pair, sums the T20 rows whose L4 equals that pair's
        // latest L4 before startBefore, so several rows on that same L4 are added together.
        sql.append("SELECT x.C83, x.C46, SUM(x.L10) AS L10");
        sql.append(" FROM ").append("T20").append(" x ");
        sql.append(" WHERE x.L4 = (SELECT MAX(c.L4) FROM ")
                .append("T20").append(" c WHERE ")
                .append(" c.C83 = x.C83 AND c.L4 <'" + startBefore + "' ");
        // With a party filter, both the correlated subquery and the outer rows are limited to that
        // C46.
        if (partyId > 0) {
            sql.append(" AND c.C46 = '" + partyId + "' ");
        }
        sql.append(" AND c.C46 = x.C46"
                + " )");
        if (partyId > 0) {
            sql.append(" AND x.C46 = '" + partyId + "' ");
        }
        sql.append(" GROUP BY x.C83, x.C46");

        // UNION ALL keeps both rows when the T20 part and the T21 part give the same pair and the
        // same sum; a plain UNION would merge them into one and lose an amount.
        sql.append(" UNION ALL ");

        // Second branch: T21 rows whose C74 is one of the balance codes count as positive and all
        // others as negative, so a pair's movements net out.
        sql.append("SELECT x.C83, x.C46, SUM(CASE WHEN x.C74 IN ("
                + TransactionDirection.getBalanceSqlCodes()
                + ") THEN x.L10"
                + " ELSE -x.L10"
                + " END) AS L10");
        sql.append(" FROM ").append("T21").append(" x WHERE x.L4"
                + " >= '" + startBefore + "' AND x.L4 <= '" + monthStart + "' ");
        if (partyId > 0) {
            sql.append(" AND x.C46 = '" + partyId + "' ");
        }
        sql.append(" GROUP BY x.C83, x.C46");
        sql.append(" ) AS b");

        // Joins each pair to T4 for C47, and to T8 for the C83 row and up to three parent levels
        // through C19. A missing parent gives null ids, which Cursor.getLong reads as 0 and
        // addPathAmounts treats as "no level".
        sql.append(" LEFT JOIN ").append("T4").append(" v ON b.C46 = v.id");

        sql.append(" LEFT JOIN ").append("T8").append(" u ON b.C83 = u.id");
        sql.append(" LEFT JOIN ").append("T8").append(" k ON u.C19 = k.id");
        sql.append(" LEFT JOIN ").append("T8").append(" l ON k.C19 = l.id");
        sql.append(" LEFT JOIN ").append("T8").append(" m ON l.C19 = m.id");

        sql.append(" GROUP BY ");
        sql.append("C90").append(", ");
        sql.append("C86").append(", ");
        sql.append("C89").append(", ");
        sql.append("C85").append(", ");
        sql.append("C88").append(", ");
        sql.append("C84").append(", ");
        sql.append("C87").append(", ");
        sql.append("C91").append(",");
        sql.append(" b.C83,");
        sql.append(" b.C46");

        // Pairs whose opening and movement parts cancel out are left out of the result.
        sql.append(" HAVING SUM(b.L10) <> 0 ");
        return sql.toString();
    }

    /**
     * Builds the movement query over T21 with L4 inclusive between start and end, one row per T8
     * hierarchy, C83 and period date. Party, project and category filters apply only when their id
     * is positive.
     */
    private String buildTransactionQuery(long start, long end, long projectId, long categoryId, String groupPeriod, long partyId, ReportCurrency currency2) {
        String period = PeriodType.fromCode(groupPeriod).getSqlModifier();
        // The period's SQL modifier has %1 replaced by 0 or 1 following weekStartsOnSunday, so
        // week buckets begin on the chosen weekday.
        String modifier = period.replace("%1", weekStartsOnSunday ? "0" : "1");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.* ");
        sql.append(",b.C8").append(" AS ").append("C87");
        sql.append(",b.L20").append(" AS ").append("C91");

        // date() gives the local calendar date after the modifier, and strftime('%s') reads that
        // date as UTC midnight. L5 is therefore that midnight in epoch milliseconds, and
        // isTrashLearned passes it through periodStart before matching it to a column.
        sql.append(", strftime('%s', date(a.L4/1000, 'unixepoch', 'localtime'," + modifier + ")) * 1000 AS ")
                .append("L5");
        // L10 is the signed sum of the base amount, positive for the balance codes and negative
        // otherwise. The result is REAL, and the reader truncates it with getLong.
        sql.append(", SUM(CAST(CASE WHEN a.C74 IN (" + TransactionDirection.getBalanceSqlCodes()
                + ") THEN CAST(a.L10 AS REAL)"
                + " ELSE CAST(-a.L10 AS REAL)"
                + " END AS REAL )) AS L10");

        // L18 uses the same signed sum on the column chosen by the report currency; isTrashLearned
        // uses it unless a party filter is set.
        sql.append(", SUM(CAST(CASE WHEN a.C74 IN (" + TransactionDirection.getBalanceSqlCodes()
                + ") THEN CAST(a." + currency2.getColumn() + " AS REAL)"
                + " ELSE CAST(-a." + currency2.getColumn() + " AS REAL)"
                + " END AS REAL )) AS L18");

        sql.append(",k.C8").append(" AS ").append("C88");
        sql.append(",l.C8").append(" AS ").append("C89");
        sql.append(",m.C8").append(" AS ").append("C90");
        sql.append(",k.id").append(" AS ").append("C84");
        sql.append(",l.id").append(" AS ").append("C85");
        sql.append(",m.id").append(" AS ").append("C86");
        sql.append(" FROM ").append("T21").append(" a ");
        sql.append(" LEFT JOIN ").append("T8").append(" b ON a.C83 = b.id");
        sql.append(" LEFT JOIN ").append("T8").append(" k ON b.C19 = k.id");
        sql.append(" LEFT JOIN ").append("T8").append(" l ON k.C19 = l.id");
        sql.append(" LEFT JOIN ").append("T8").append(" m ON l.C19 = m.id");

        sql.append(" WHERE a.L4 >= '").append(start).append("' AND a.L4 <= '").append(end).append("' ");

        if (partyId > 0) {
            sql.append(" AND a.C46 = '" + partyId + "' ");
        }
        if (projectId > 0) {
            sql.append(" AND a.C75 = '" + projectId + "' ");
        }
        if (categoryId > 0) {
            // The category filter matches the whole id list from loadProjectIds, not only
            // categoryId itself.
            String ids = idListToSql(this.loadProjectIds(categoryId, 3));
            sql.append(" AND a.C42 IN ").append(ids).append(" ");
        }
        // Grouping by the hierarchy columns, C83 and L5 merges rows with different C46 but the
        // same C83 and period into one row.
        sql.append(" GROUP BY ");

        sql.append("C90").append(", ");
        sql.append("C86").append(", ");
        sql.append("C89").append(", ");
        sql.append("C85").append(", ");
        sql.append("C88").append(", ");
        sql.append("C84").append(", ");

        sql.append("C87").append(", ");
        sql.append("C91").append(", a.");
        sql.append("C83");
        sql.append(",").append("L5");

        // total is not zero
        sql.append(" HAVING SUM(").append(currency2.getColumn()).append(") <> 0 ");
        return sql.toString();
    }

    /**
     * Runs buildPeriodQuery for reportDate and adds each balance row to the tree and the totals
     * under bucketKey, which is 0 for the initial column and Long.MAX_VALUE for the final one.
     * saldoPartyMap caches rates by id for this one reportDate only, so the caller must empty it
     * before using another date.
     */
    private void accumulateCursor(long reportDate, long projectId, long categoryId, long filterId, LongSparseArray<BigDecimal> saldoPartyMap, long bucketKey) {
        Cursor c = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery(buildPeriodQuery(reportDate, projectId, categoryId, filterId), new String[]{});
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    String catName = c.getString(c.getColumnIndex("C87"));
                    long amount = c.getLong(c.getColumnIndex("L10"));
                    long categoryId2 = c.getLong(c.getColumnIndex("C83"));
                    String categoryName1 = c.getString(c.getColumnIndex("C90"));
                    long categoryId1 = c.getLong(c.getColumnIndex("C86"));
                    String categoryName2 = c.getString(c.getColumnIndex("C89"));
                    long categoryId3 = c.getLong(c.getColumnIndex("C85"));
                    String categoryName3 = c.getString(c.getColumnIndex("C88"));
                    long categoryId4 = c.getLong(c.getColumnIndex("C84"));
                    String partyTag = c.getString(c.getColumnIndex("C91"));
                    long partyId = c.getLong(c.getColumnIndex("C46"));
                    // A null or blank C91 falls back to DebtType.OTHER, so every row gets a type
                    // and a line color.
                    if (partyTag == null || "".equals(partyTag.trim())) {
                        partyTag = DebtType.OTHER.getCode();
                    }
                    DebtType category = DebtType.fromCode(partyTag);
                    String color = category.getColorName();
                    color = ColorPickerBox.normalizeColor(color);

                    // No conversion happens when a party filter is set or when the row's C46
                    // equals accountId. Otherwise the amount goes through fromCents, is converted
                    // from the row's party to accountId with rates at reportDate, and returns
                    // through toCents.
                    if (filterId != 0 || partyId == accountId) {

                    } else {
                        // Each id calls getExchangeRateValue at most once while the map holds it,
                        // since the values depend only on id and reportDate.
                        BigDecimal saldoAccount = saldoPartyMap.get(accountId);
                        if (saldoAccount == null) {
                            saldoAccount = getExchangeRateValue(accountId, reportDate);
                            saldoPartyMap.put(accountId, saldoAccount);
                        }

                        BigDecimal saldoParty = saldoPartyMap.get(partyId);
                        if (saldoParty == null) {
                            saldoParty = getExchangeRateValue(partyId, reportDate);
                            saldoPartyMap.put(partyId, saldoParty);
                        }
                        amount = MoneyFormat.toCents(convertAmount(reportDate, MoneyFormat.fromCents(amount), partyId, accountId, saldoParty, saldoAccount));
                    }

                    // The arguments are positional: C90/C86 fill the top-ancestor parameters and
                    // C88/C84 the direct-parent ones. Unlike the transaction pass, a null C87 name
                    // is passed on unchanged.
                    addPathAmounts(
                            catName, categoryId2,
                            color,
                            amount, bucketKey,
                            categoryName1, categoryId1,
                            categoryName2, categoryId3,
                            categoryName3, categoryId4);
                }
            }
            c.close();
        }
    }

    /**
     * Full reload for the current arguments. It rebuilds columns and the tree, fills opening
     * balances, then movements, then closing balances, and redraws the chart and the tables. The
     * order matters: hierKeys must be complete before the first accumulateCursor call, and
     * periodKeys gets its final key only after the movements are read.
     */
    @Override
    public void isTrashLearned() {
        // depth is reset before the readiness check, so an early return still leaves no shading
        // level from an earlier load.
        depth = 0;
        if (chart == null) {
            showCustomReports();
            return;
        }
        // Starts from the stored defaults on every load so a filter from an earlier load does not
        // carry over.
        currencySymbol = savedCurrencySymbol;
        accountId = savedAccountId;
        final Bundle args = getArguments();
        long start = args.getLong("B5", todayStart());
        long end = args.getLong("B6", AppUtils.endOfDay(System.currentTimeMillis()));
        long projectId = args.getLong("B14", 0);
        long categoryId = args.getLong("B10", 0);
        String period = args.getString("B43", PeriodType.WEEK.getCode());
        long filterId = args.getLong("B8", 0);
        String currency = args.getString("B54", ReportCurrency.BASE.getCode());
        // A party filter switches symbol and conversion target to that party, with "ERR" as the
        // symbol when B9 is missing. A non-base currency instead reads K55 and K54 from the app
        // preferences, and the cast requires K54 to be stored as a long.
        if (filterId > 0) {
            currencySymbol = args.getString("B9", "ERR");
            accountId = filterId;
        } else if (!ReportCurrency.BASE.getCode().equals(currency)) {
            Map<String, ?> m = getMainActivity().getAppPrefs().getAll();
            currencySymbol = (String) m.get("K55");
            accountId = (Long) m.get("K54");
        }

        // Rate cache for the opening balances at start; it is cleared before the closing pass
        // because rates are fetched per date.
        LongSparseArray<BigDecimal> saldoAccountMap = new LongSparseArray<>();
        // The cursor is opened here but only read after the columns are built, because rows are
        // placed by column key.
        Cursor transactionsCursor = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery(buildTransactionQuery(start, end, projectId, categoryId, period, filterId, ReportCurrency.fromCode(currency)), new String[]{});

        periodKeys.clear();
        hierKeys.clear();
        nodes.clear();
        periodsDates.clear();
        totals.clear();
        labels.clear();
        String legendInitial = getString(R.string.initial);
        // Initial column: periodsDates gets the pair 0,0, and hierKeys and periodKeys get key 0,
        // which receives the opening balances.
        periodsDates.add(0l);
        periodsDates.add(0l);
        hierKeys.add(new BudgetItem(0l));
        periodKeys.add(0l);

        long startDate = start;
        long endDate = end;
        // One column per period overlapping the range. With months, a start in the middle of one
        // month and an end early in the third month give three columns, and five with the initial
        // and final ones. An end before the start gives no period columns.
        while (startDate <= endDate) {
            long endDate0, startDate0;
            if (PeriodType.MONTH.getCode().equals(period)) {
                startDate0 = AppUtils.startOfMonth(startDate);
                endDate0 = AppUtils.endOfMonth(startDate0);
            } else if (PeriodType.WEEK.getCode().equals(period)) {
                startDate0 = AppUtils.startOfWeek(startDate, weekStartsOnSunday);
                // A week column runs from the aligned week start to the end of the sixth day after
                // it.
                endDate0 = AppUtils.endOfDay(AppUtils.addDays(startDate0, 6));
            } else if (PeriodType.QUARTER.getCode().equals(period)) {
                startDate0 = AppUtils.startOfQuarter(startDate);
                endDate0 = AppUtils.endOfQuarter(startDate0);
            } else if (PeriodType.HALF_YEAR.getCode().equals(period)) {
                startDate0 = AppUtils.startOfHalfYear(startDate);
                endDate0 = AppUtils.endOfHalfYear(startDate0);
            } else if (PeriodType.YEAR.getCode().equals(period)) {
                startDate0 = AppUtils.startOfYear(startDate);
                endDate0 = AppUtils.endOfYear(startDate0);
            } else {
                startDate0 = AppUtils.truncateToDay(startDate);
                endDate0 = AppUtils.endOfDay(startDate0);
            }
            periodsDates.add(startDate0);
            periodsDates.add(endDate0);
            // The key is normalised through periodStart so it matches the keys computed later from
            // L5.
            long periodKey = periodStart(startDate0, period);
            hierKeys.add(new BudgetItem(periodKey));
            periodKeys.add(periodKey);

            // The next period starts from the aligned start and not the raw one, so columns never
            // overlap or skip a period.
            if (PeriodType.MONTH.getCode().equals(period)) {
                startDate = AppUtils.addMonths(startDate0, 1);
            } else if (PeriodType.WEEK.getCode().equals(period)) {
                startDate = AppUtils.addDays(startDate0, 7);
            } else if (PeriodType.QUARTER.getCode().equals(period)) {
                startDate = AppUtils.addMonths(startDate0, 3);
            } else if (PeriodType.HALF_YEAR.getCode().equals(period)) {
                startDate = AppUtils.addMonths(startDate0, 6);
            } else if (PeriodType.YEAR.getCode().equals(period)) {
                startDate = AppUtils.addYearsToMillis(startDate0, 1);
            } else {
                startDate = AppUtils.addDays(startDate0, 1);
            }
        }

        // The final key goes into hierKeys now, before any node exists, so every node gets a final
        // row. periodKeys only receives it after the movement pass.
        hierKeys.add(new BudgetItem(Long.MAX_VALUE));
        // Opening balances at start fill column 0.
        accumulateCursor(start, projectId, categoryId, filterId, saldoAccountMap, 0l);

        long totalValue = 0;
        if (transactionsCursor != null) {
            if (transactionsCursor.getCount() > 0) {
                while (transactionsCursor.moveToNext()) {
                    // The same normalisation as the column keys; a row whose key matches no column
                    // is not added to any node row, but it still counts in totals and totalValue.
                    long periodDate = transactionsCursor.getLong(transactionsCursor.getColumnIndex("L5"));
                    String catName = transactionsCursor.getString(transactionsCursor.getColumnIndex("C87"));
                    long srcAmount = transactionsCursor.getLong(transactionsCursor.getColumnIndex("L18"));
                    long amount = transactionsCursor.getLong(transactionsCursor.getColumnIndex("L10"));
                    long categoryId2 = transactionsCursor.getLong(transactionsCursor.getColumnIndex("C83"));
                    String partyTag = transactionsCursor.getString(transactionsCursor.getColumnIndex("C91"));
                    if (partyTag == null || "".equals(partyTag.trim())) {
                        partyTag = DebtType.OTHER.getCode();
                    }
                    DebtType category = DebtType.fromCode(partyTag);
                    String color = category.getColorName();
                    color = ColorPickerBox.normalizeColor(color);
                    // With a party filter the base amount L10 is used; otherwise the amount from
                    // the report currency column, L18.
                    long amount0 = filterId > 0 ? amount : srcAmount;

                    if (catName == null) {
                        catName = getString(R.string.unknown_report_party);
                    }
                    addPathAmounts(
                            catName, categoryId2,
                            color,
                            amount0, periodStart(periodDate, period),
                            transactionsCursor.getString(transactionsCursor.getColumnIndex("C90")),
                            transactionsCursor.getLong(transactionsCursor.getColumnIndex("C86")),
                            transactionsCursor.getString(transactionsCursor.getColumnIndex("C89")),
                            transactionsCursor.getLong(transactionsCursor.getColumnIndex("C85")),
                            transactionsCursor.getString(transactionsCursor.getColumnIndex("C88")),
                            transactionsCursor.getLong(transactionsCursor.getColumnIndex("C84")));

                    // The label total covers movements only; it leaves out opening and closing
                    // balances.
                    totalValue += amount0;
                }
            }
            transactionsCursor.close();
        }
        // Cleared because the closing pass uses a different date, and cached rates are valid only
        // for their own date.
        saldoAccountMap.clear();
        periodsDates.add(Long.MAX_VALUE);
        periodsDates.add(Long.MAX_VALUE);
        periodKeys.add(Long.MAX_VALUE);

        // Closing balances at end fill the final column.
        accumulateCursor(end, projectId, categoryId, filterId, saldoAccountMap, Long.MAX_VALUE);
        TextView totalView = (TextView) getView().findViewById(R.id.total);
        totalView.setText(getString(R.string.total_lbl) + " " + formatMoney(MoneyFormat.fromCents(Long.valueOf(totalValue))) + " " + currencySymbol);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // When the tree has a single top node with children, the chart plots those children
        // instead, so it does not show one line.
        ArrayList<ReportGroup> effectiveNodes = nodes;
        if (effectiveNodes.size() == 1 && effectiveNodes.get(0).children.size() > 0) {
            effectiveNodes = effectiveNodes.get(0).children;
        }
        for (ReportGroup node : effectiveNodes) {
            ArrayList<Entry> values = new ArrayList<>();

            float sum = 0;
            // Running sum per node, where the last row replaces the sum instead of adding to it.
            // Rows of 100, -30, null and a final 70 give points at 100, 70, 70 and 70; a null row
            // repeats the previous value.
            for (int i = 0; i < node.rows.size(); i++) {
                if (node.rows.get(i).amount != null) {
                    if (i == node.rows.size() - 1) {
                        sum = MoneyFormat.fromCents(node.rows.get(i).amount).floatValue();
                    } else {
                        sum += MoneyFormat.fromCents(node.rows.get(i).amount).floatValue();
                    }
                    values.add(new Entry(i, sum));
                } else {
                    values.add(new Entry(i, sum));
                }
            }

            // The node's comment holds the normalised type color set at creation.
            int color = AppUtils.parseColor(node.comment);

            LineDataSet ds = new LineDataSet(values, node.name);
            ds.setAxisDependency(YAxis.AxisDependency.LEFT);
            ds.setColor(color);
            ds.setCircleColor(color);
            ds.setLineWidth(2f);
            ds.setCircleRadius(3f);
            ds.setFillAlpha(65);
            ds.setFillColor(color);
            ds.setDrawCircleHole(false);
            ds.setHighLightColor(Color.rgb(244, 117, 117));
            ds.setValueFormatter(new PositiveValueFormatter());
            dataSets.add(ds);

        }

        for (Long key : periodKeys) {
            labels.add(formatPeriod(period, key));
        }
        // Entry 0 is the opening balance, so its label becomes the initial text instead of a
        // formatted key of 0.
        labels.set(0, legendInitial);
        chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Index 0 and any out-of-range value show no axis label; labels[0] is still used
                // by onValueSelected.
                int i = Float.valueOf(value).intValue();
                if (i > 0 && i < labels.size()) {
                    return labels.get(i);
                }
                return "";
            }
        });

        LineData data = new LineData(dataSets);
        data.setValueTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize));

        // Value labels are drawn only when there is at most one period column between the initial
        // and final ones.
        if (periodKeys.size() > 3) {
            data.setValueTextColor(R.color.transparent);
            data.setDrawValues(false);
        } else {
            data.setValueTextColor(textColor);
            data.setDrawValues(true);
        }

        // The X range spans exactly the column indices 0 to labels.size() - 1, with one label per
        // step after the first.
        chart.getXAxis().setAxisMinimum(0);
        chart.getXAxis().setAxisMaximum(labels.size()-1);
        chart.getXAxis().setLabelCount(labels.size()-1);
        chart.setData(data);

        chart.zoom(0, 0,  0, 0);


        chart.invalidate();


        // rebuildTables sorts nodes by name, which happens after the chart is built, so the chart
        // keeps insertion order while the table is sorted.
        rebuildTables(legendInitial, period, null);
    }


    /**
     * Adds one amount under one column key to a T8 entry and to each of its ancestors, creating
     * nodes as needed. categoryId1 is the direct parent, categoryId2 the grandparent and
     * categoryId3 the top ancestor, each 0 when absent. The top existing ancestor becomes the
     * root, so every parent row is the sum of its children.
     */
    private void addPathAmounts(String catName, long categoryId,
                                String color,
                                long amount, long periodKey,
                                String categoryName3, long categoryId3,
                                String categoryName2, long categoryId2,
                                String categoryName1, long categoryId1) {


        ReportGroup nodeL1 = null;
        ReportGroup nodeL2 = null;
        ReportGroup nodeL3 = null;
        ReportGroup nodeL4 = null;
        // Only a direct parent: two levels, with the parent at the top and the entry below it.
        if (categoryId3 == 0 && categoryId2 == 0 && categoryId1 > 0) {
            depth = Math.max(depth, 2);

            nodeL1 = findOrCreateNode(categoryId1, categoryName1, color, nodes);

            addToNode(nodeL1, periodKey, amount);

            nodeL2 = findOrCreateNode(categoryId, catName, color, nodeL1.children);
            addToNode(nodeL2, periodKey, amount);

        } else if (categoryId3 == 0 && categoryId2 > 0 && categoryId1 > 0) {
            depth = Math.max(depth, 3);

            nodeL1 = findOrCreateNode(categoryId2, categoryName2, color, nodes);
            nodeL2 = findOrCreateNode(categoryId1, categoryName1, color, nodeL1.children);

            addToNode(nodeL1, periodKey, amount);
            addToNode(nodeL2, periodKey, amount);

            nodeL3 = findOrCreateNode(categoryId, catName, color, nodeL2.children);
            addToNode(nodeL3, periodKey, amount);
        } else if (categoryId3 > 0 && categoryId2 > 0 && categoryId1 > 0) {
            depth = Math.max(depth, 4);

            nodeL1 = findOrCreateNode(categoryId3, categoryName3, color, nodes);
            nodeL2 = findOrCreateNode(categoryId2, categoryName2, color, nodeL1.children);
            nodeL3 = findOrCreateNode(categoryId1, categoryName1, color, nodeL2.children);

            addToNode(nodeL1, periodKey, amount);
            addToNode(nodeL2, periodKey, amount);
            addToNode(nodeL3, periodKey, amount);

            nodeL4 = findOrCreateNode(categoryId, catName, color, nodeL3.children);
            addToNode(nodeL4, periodKey, amount);

        } else {
            depth = Math.max(depth, 1);

            nodeL4 = findOrCreateNode(categoryId, catName, color, nodes);
            addToNode(nodeL4, periodKey, amount);

        }

        // total
        Long total = 0l;
        if (totals.indexOfKey(periodKey) >= 0) {
            total = totals.get(periodKey);
            total += amount;
            totals.put(periodKey, total);
        } else {
            totals.put(periodKey, amount);
        }
    }

    /**
     * Adds the amount to the first row whose period equals periodKey, starting from null on first
     * use. With no matching row, nothing is changed.
     */
    private void addToNode(ReportGroup reportGroup, long periodKey, long amount) {
        for (BudgetItem b : reportGroup.rows) {
            if (periodKey == b.period) {
                if (b.amount == null) {
                    b.amount = amount;
                } else {
                    b.amount += amount;
                }

                break;
            }
        }

    }

    /**
     * Adds one table line for a node: a name cell in the fixed column, one amount cell per column
     * in the data table, then a one-pixel spacer row in each table. Both tables therefore keep
     * data rows at even indices and spacers at odd ones, which the width pass in rebuildTables
     * relies on.
     */
    private void addNodeRows(final String prefix, CellTextBuilder stb, final ReportGroup node, int color) {
        final TableRow fixedRow = new TableRow(getMainActivity());
        fixedRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        TextView textView = stb.createTextView()
                .setWrapLayout()
                .setText(prefix + node.name)
                .setPadding(4, 8, 4, 8)
                .applyTextSize()
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        openPartyDetails(node.id);
                        return true;
                    }
                })
                .getTextView();
        fixedRow.addView(textView);
        if (color != 0) {
            fixedRow.setBackgroundColor(color);
        }

        fixedColumnTable.addView(fixedRow);


        TableRow dataRow = new TableRow(getMainActivity());
        dataRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        ArrayList<BudgetItem> lst = node.rows;
        int index = 0;
        for (BudgetItem budgetItem : lst) {
            final int index0 = index;
            TextView row = stb.createTextView()
                    .setWrapLayout()
                    .setEndGravity()
                    .setText(budgetItem.amount != null && budgetItem.amount != 0 ? formatMoney(MoneyFormat.fromCents(budgetItem.amount)) : "")
                    .applyTextSize()
                    .setPadding(20, 8, 4, 8)
                    .setOnLongClickListener(
                            budgetItem.amount != null && budgetItem.amount != 0 && periodsDates.get(index0 * 2) > 0 ? new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    openTransactionList(node.id,
                                            node.name,
                                            periodsDates.get((index0 * 2)),
                                            periodsDates.get((index0 * 2) + 1));
                                    return true;
                                }
                            } : null
                    )
                    .getTextView();
            dataRow.addView(row);
            index++;
        }

        // Color 0 means no shade, so the default background stays.
        if (color != 0) {
            dataRow.setBackgroundColor(color);
        }
        dataTable.addView(dataRow);

        TableRow spaceRow = new TableRow(getMainActivity());
        spaceRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        spaceRow.addView(new SpacerBuilder(getMainActivity())
                .createView()
                .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 1, 1)
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .getView());

        fixedColumnTable.addView(spaceRow);

        spaceRow = new TableRow(getMainActivity());
        spaceRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        // The data spacer gets periodKeys.size() as its last argument so it matches the column
        // count, while the fixed-column spacer gets 1.
        spaceRow.addView(new SpacerBuilder(getMainActivity())
                .createView()
                .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 1, periodKeys.size())
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .getView());

        dataTable.addView(spaceRow);

    }

    /**
     * Rebuilds both tables from the current tree: it finds the tables if needed, clears them,
     * sorts the tree, adds headers, node rows at up to four levels and a totals row, then queues
     * width alignment for after layout.
     */
    private void rebuildTables(String legendInitial, String period, String tag) {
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

        dataTable.removeAllViews();
        headerTable.removeAllViews();

        fixedColumnTable.removeAllViews();
        fixedHeaderTable.removeAllViews();

        // Sorts siblings by name; when either name is null the pair compares as equal.
        sortTree(new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compare((ReportGroup) lhs, (ReportGroup) rhs);
            }

            private int compare(ReportGroup lhs, ReportGroup rhs) {
                if (lhs.name != null && rhs.name != null) {
                    return lhs.name.compareTo(rhs.name);
                }
                return 0;
            }
        });

        CellTextBuilder builder = new CellTextBuilder(getMainActivity());

        TableRow headerRow0 = new TableRow(getMainActivity());
        headerRow0.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        headerRow0.addView(builder.createTextView()
                .setWrapLayout()
                .setCenter()
                .setText(getString(R.string.party))
                .setBold()
                .setPadding(4, 8, 4, 8)
                .applyTextSize()
                .getTextView());

        fixedHeaderTable.addView(headerRow0);

        TableRow headerRow = new TableRow(getMainActivity());
        headerRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));


        // Header cells follow periodKeys, so they line up with each node's rows copied from
        // hierKeys.
        for (Long key : periodKeys) {
            TextView textView = builder.createTextView()
                    .setWrapLayout()
                    .setCenter()
                    .setText(key == 0 ? legendInitial : formatPeriod(period, key))
                    .setBold()
                    .applyTextSize()
                    .setPadding(20, 8, 4, 8)
                    .getTextView();
            headerRow.addView(textView);
        }
        headerTable.addView(headerRow);

        TableRow spaceRow0 = new TableRow(getMainActivity());
        spaceRow0.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        spaceRow0.addView(new SpacerBuilder(getMainActivity())
                .createView()
                .setLayoutSize(-1, 2, 1)
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .setPadding(0, 0, 0, 10)
                .getView());

        fixedHeaderTable.addView(spaceRow0);

        TableRow spaceRow = new TableRow(getMainActivity());
        spaceRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        spaceRow.addView(new SpacerBuilder(getMainActivity())
                .createView()
                .setLayoutSize(-1, 2, periodKeys.size())
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .setPadding(0, 0, 0, 10)
                .getView());
        headerTable.addView(spaceRow);


        // Shading blends the theme background toward colorPrimary, more strongly for levels
        // farther above the deepest one. For depth 4, levels one to three use 0.12, 0.08 and 0.04;
        // for depth 2 only the top level is shaded, at 0.04. The deepest level is never shaded.
        int depth1 = depth > 1 ? android.support.v4.graphics.ColorUtils.blendARGB(AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor), AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary), 0.04f * (depth - 1)) : 0;
        int depth2 = depth > 2 ? android.support.v4.graphics.ColorUtils.blendARGB(AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor), AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary), 0.04f * (depth - 2)) : 0;
        int depth3 = depth > 3 ? android.support.v4.graphics.ColorUtils.blendARGB(AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor), AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary), 0.04f) : 0;
        // Depth-first walk, so each node is followed by its children, each marked with a longer
        // dash prefix.
        for (ReportGroup node : nodes) {
            addNodeRows("", builder, node, depth1);

            for (ReportGroup node1 : node.children) {
                addNodeRows(" - ", builder, node1, depth2);
                for (ReportGroup node2 : node1.children) {
                    addNodeRows(" -- ", builder, node2, depth3);
                    for (ReportGroup node3 : node2.children) {
                        addNodeRows(" --- ", builder, node3, 0);
                    }
                }
            }
        }

        {
            TableRow fixedRow = new TableRow(getMainActivity());
            fixedRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            TextView textView = builder.createTextView()
                    .setWrapLayout()
                    .setText(getString(R.string.total_txt))
                    .setBold()
                    .setPadding(4, 8, 4, 8)
                    .applyTextSize()
                    .getTextView();
            fixedRow.addView(textView);
            fixedColumnTable.addView(fixedRow);
        }
        TableRow dataRow = new TableRow(getMainActivity());
        dataRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        // Blank when a column has no total or when it sums to zero.
        for (Long periodKey : periodKeys) {

            TextView textView = builder.createTextView()
                    .setWrapLayout()
                    .setEndGravity()
                    .setText(totals.indexOfKey(periodKey) >= 0 && totals.get(periodKey) != 0 ? formatMoney(MoneyFormat.fromCents(totals.get(periodKey))) : "")
                    .applyTextSize()
                    .setBold()
                    .setPadding(20, 8, 4, 8)
                    .getTextView();
            dataRow.addView(textView);
        }
        dataTable.addView(dataRow);

        spaceRow = new TableRow(getMainActivity());
        spaceRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        spaceRow.addView(new SpacerBuilder(getMainActivity())
                .createView()
                .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 1, 1)
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .getView());
        fixedColumnTable.addView(spaceRow);

        spaceRow = new TableRow(getMainActivity());
        spaceRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        spaceRow.addView(new SpacerBuilder(getMainActivity())
                .createView()
                .setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 1, periodKeys.size())
                .setBackgroundColor(Color.rgb(51, 51, 51))
                .getView());
        dataTable.addView(spaceRow);


        // After layout, the fixed column and its header take the width of the widest row among
        // them, so names and header line up.
        fixedColumnTable.post(new Runnable() {
            @Override
            public void run() {
                TableRow headerRow = (TableRow) fixedHeaderTable.getChildAt(0);
                int mw0 = headerRow.getMeasuredWidth();
                for (int i = 0; i < fixedColumnTable.getChildCount(); i++) {
                    if (mw0 < fixedColumnTable.getChildAt(i).getMeasuredWidth()) {
                        mw0 = fixedColumnTable.getChildAt(i).getMeasuredWidth();
                    }
                }

                headerRow.getChildAt(0).setLayoutParams(new TableRow.LayoutParams(mw0, headerRow.getMeasuredHeight()));

                for (int i = 0; i < fixedColumnTable.getChildCount(); i++) {
                    TableRow row = (TableRow) fixedColumnTable.getChildAt(i);
                    row.getChildAt(0).setLayoutParams(new TableRow.LayoutParams(mw0, fixedColumnTable.getChildAt(i).getMeasuredHeight()));
                }
            }
        });
        // Aligns each data column with its header using the first data row: a narrower header is
        // widened, otherwise every data row's cell takes the header width. j steps by 2 to skip
        // the spacer rows at odd indices.
        dataTable.post(new Runnable() {
            @Override
            public void run() {
                if (dataTable.getChildCount() > 0) {
                    TableRow headerRow = (TableRow) headerTable.getChildAt(0);
                    TableRow dataRow = (TableRow) dataTable.getChildAt(0);
                    for (int i = 0; i < dataRow.getChildCount(); i++) {

                        View headerView = headerRow.getChildAt(i);
                        View dataView = dataRow.getChildAt(i);

                        if (headerView.getMeasuredWidth() < dataView.getMeasuredWidth()) {
                            headerView.setLayoutParams(new TableRow.LayoutParams(dataView.getMeasuredWidth(), headerView.getMeasuredHeight()));
                        } else {
                            for (int j = 0; j < dataTable.getChildCount(); j = j + 2) {
                                TableRow row = (TableRow) dataTable.getChildAt(j);
                                View view = row.getChildAt(i);
                                view.setLayoutParams(new TableRow.LayoutParams(headerView.getMeasuredWidth(), view.getMeasuredHeight()));
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Sorts all four levels in place with the same comparator; the order of the top list changes
     * what rebuildTables shows and what later rebuilds start from.
     */
    private void sortTree(Comparator cmp) {
        for (ReportGroup node : nodes) {
            for (ReportGroup node2 : node.children) {
                for (ReportGroup node3 : node2.children) {
                    Collections.sort(node3.children, cmp);
                }
                Collections.sort(node2.children, cmp);
            }
            Collections.sort(node.children, cmp);
        }
        Collections.sort(nodes, cmp);
    }

    /**
     * Long.MAX_VALUE always gives the final text. Months show a month name, quarters and half
     * years month/year, years the year, and weeks and days the date format from onCreateView.
     */
    private String formatPeriod(String periodTag, long periodKey) {
        if (periodKey == Long.MAX_VALUE) {
            return getString(R.string.final_txt);
        }
        if (PeriodType.MONTH.getCode().equals(periodTag)) {
            return monthFormat.format(new Date(periodKey));
        } else if (PeriodType.QUARTER.getCode().equals(periodTag) || PeriodType.HALF_YEAR.getCode().equals(periodTag)) {
            return monthYearFormat.format(new Date(periodKey));
        } else if (PeriodType.YEAR.getCode().equals(periodTag)) {
            return yearFormat.format(new Date(periodKey));
        } else {
            return df.format(new Date(periodKey));
        }
    }

    /**
     * Opens the journal list for one cell, passing the column's start and end through targetId and
     * position. The category, project and party filters from the arguments, and the node's id and
     * name, are copied only when positive.
     */
    private void openTransactionList(long groupId, String name, long start, long end) {
        final Bundle args = getArguments();

        long categoryId = args.getLong("B10", 0);
        long projectId = args.getLong("B14", 0);
        long partyId = args.getLong("B8", 0);

        MoneyRecord j = new MoneyRecord();
        j.targetId = start;
        j.position = end;
        j.isHidden = true;
        if (categoryId > 0) {
            j.time = categoryId;
            j.type = args.getString("B11");
        }
        if (projectId > 0) {
            j.count = projectId;
            j.uuid = args.getString("B15");
        }
        if (partyId > 0) {
            j.purseId = partyId;
            j.payee = args.getString("B9");
        }
        if (groupId > 0) {
            j.sourceId = groupId;
            j.note = name;
        }
        getMainActivity().openFragment(JournalListFragment.class, true, j);
    }

    /**
     * Returns a new list with a new BudgetItem built from each entry, so addToNode on one node
     * does not change another node's rows.
     */
    public static ArrayList<BudgetItem> copyPeriods(ArrayList<BudgetItem> periods) {
        ArrayList<BudgetItem> copy = new ArrayList<>(periods.size());
        for (BudgetItem period : periods) {
            copy.add(new BudgetItem(period));
        }
        return copy;
    }

    /**
     * Opens the details fragment for a T8 id taken from a table name cell.
     */
    private void openPartyDetails(long id) {
        MoneyRecord j = new MoneyRecord();
        j.id = id;
        getMainActivity().openFragment(PartyFragment.class, true, j);
    }

    /**
     * Creates the two pages, each pointing back to this fragment so it can pass its views through
     * setPageView, and saves the selected page index under S63.
     */
    private void setupPager(View view) {
        this.tableReportPage = new DebtsDynamicsChartFragment();
        tableReportPage.setReport(this);
        this.chartReportPage = new DebtsDynamicsTableFragment();
        chartReportPage.setReport(this);
        this.pages.clear();
        this.pages.add(tableReportPage);
        this.pages.add(chartReportPage);
        TabsAdapter mockTabsAdapter = new TabsAdapter(
                this,
                getChildFragmentManager(),
                pages);
        this.viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        this.viewPager.setAdapter(mockTabsAdapter);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                AppUtils.updatePageDots(getActivity(), pageIndicators, position, 2);
                BaseActivity.getDefaultPrefs().edit().putInt("S63", position).apply();

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Resets the arguments to defaults, lets applySavedSelection apply them, then overlays the stored
     * report from B39 if there is one. Ids from the stored report are applied only when above 0.
     */
    @Override
    protected void reloadData() {
        final Bundle args = getArguments();
        // The default start is the week start on or before the first day of the current month. The
        // default end is the end of today, grouped by week in the base currency.
        args.putLong("B5", AppUtils.startOfWeek(todayStart(), weekStartsOnSunday));
        args.putLong("B6", AppUtils.endOfDay(System.currentTimeMillis()));
        args.putString("B43", PeriodType.WEEK.getCode());
        args.putString("B54", ReportCurrency.BASE.getCode());
        applySavedSelection(args);
        long id = args.getLong("B39", 0);
        if (id > 0) {
            Cursor c = queryReports(id);
            if (c != null) {
                // Only the first row of the stored report is used to overwrite the arguments.
                c.moveToFirst();
                args.putLong("B5", (DateBehavior.resolveStart(c.getString(c.getColumnIndex("C9")), c.getLong(c.getColumnIndex("L5")))));
                args.putLong("B6", (DateBehavior.resolveEnd(c.getString(c.getColumnIndex("C9")), c.getLong(c.getColumnIndex("L6")))));
                args.putString("B43", c.getString(c.getColumnIndex("L21")));
                args.putString("B54", c.getString(c.getColumnIndex("M26")));

                // Each id is copied only when positive, so a stored report without that filter
                // keeps any value applySavedSelection set.
                long d = c.getLong(c.getColumnIndex("C42"));
                if (d > 0) {
                    args.putLong("B10", d);
                    args.putString("B11", c.getString(c.getColumnIndex("C45")));
                }
                d = c.getLong(c.getColumnIndex("C46"));
                if (d > 0) {
                    args.putLong("B8", d);
                    args.putString("B9", c.getString(c.getColumnIndex("C47")));
                }
                d = c.getLong(c.getColumnIndex("C75"));
                if (d > 0) {
                    args.putLong("B14", d);
                    args.putString("B15", c.getString(c.getColumnIndex("C76")));
                }
                c.close();
            }
        }
    }

    /**
     * Shows the filter dialog, which receives this fragment as its target.
     */
    @Override
    protected void openFilter() {
        DebtsDynamicsFilterDialog dialog = DebtsDynamicsFilterDialog.newInstance(this);
        dialog.show(getMainActivity().getSupportFragmentManager(), DebtsDynamicsFilterDialog.class.getName());
    }

    /**
     * Always asks the framework for a reload.
     */
    @Override
    public boolean needsReload() {
        return true;
    }


    /**
     * Runs only after both pages have reported their views. It then binds the tables and scroll
     * views, sets up the chart and loads data. Views are looked up again on every call, so the
     * latest layout is used.
     */
    public void setAdapter() {
        if (headerView == null || contentView == null) {
            return;
        }

        dataTable = (TableLayout) getView().findViewById(R.id.table_data);
        headerTable = (TableLayout) getView().findViewById(R.id.table_header);
        fixedColumnTable = (TableLayout) getView().findViewById(R.id.fixed_column);
        fixedHeaderTable = (TableLayout) getView().findViewById(R.id.fixed_header);
        dataScroll = (HorizontalScrollView) getView().findViewById((R.id.table_data_scroll));
        headerScroll = (HorizontalScrollView) getView().findViewById((R.id.table_header_scroll));

        headerScroll.setHorizontalScrollBarEnabled(false);
        headerScroll.setVerticalScrollBarEnabled(false);

        // keep the header and the data scrolled together
        dataScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollX = dataScroll.getScrollX();
                int scrollY = dataScroll.getScrollY();

                headerScroll.scrollTo(scrollX, scrollY);
            }
        });

        headerScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollX = headerScroll.getScrollX();
                int scrollY = headerScroll.getScrollY();

                dataScroll.scrollTo(scrollX, scrollY);
            }
        });

        chart = (LineChart) getView().findViewById(R.id.chart);
        chart.setOnChartValueSelectedListener(this);

        chart.setNoDataText("Empty data");
        // enable touch gestures
        chart.setHighlightPerTapEnabled(true);

        chart.setTouchEnabled(true);

        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);

        chart.getDescription().setEnabled(false);

        chart.animateX(1800);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(10f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(textColor);
        xAxis.setAxisMinimum(0);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        // Not forced to start at zero, so a chart of negative balances keeps its own range.
        leftAxis.setStartAtZero(false);
        leftAxis.setTextColor(textColor);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);

        chart.getLegend().setTextColor(textColor);
        chart.getLegend().setTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize));

        // First load, once the chart exists; earlier calls to isTrashLearned only show the custom
        // reports.
        isTrashLearned();
    }

    /**
     * Passes the visibility change to the current pager page, and reloads when the fragment is
     * shown again with the chart ready and the fragment attached.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (viewPager.getCurrentItem() == 1) {
            chartReportPage.onVisibilityChanged(hidden);
        } else {
            tableReportPage.onVisibilityChanged(hidden);
        }
        if (!hidden) {
            if (chart != null && isAdded() && getMainActivity() != null) {
                isTrashLearned();
            }
        }
    }

    /**
     * Called by each page with its view; hdr selects which slot is filled, and setAdapter proceeds
     * only once both are set.
     */
    public void setPageView(boolean hdr, View view) {
        if (hdr) {
            headerView = view;
        } else {
            contentView = view;
        }
        setAdapter();
    }

    /**
     * A tapped view with a tag redraws the tables for the current period code without querying
     * again.
     */
    @Override
    public void onClick(View v) {
        onViewTouched(v);
        if (v.getTag() != null) {
            String selectedPeriod = v.getTag().toString();
            Bundle args = getArguments();
            String period = args.getString("B43", PeriodType.WEEK.getCode());

            rebuildTables(getString(R.string.initial), period, selectedPeriod);
        }
    }

    /**
     * Sets up formatters and preferences before reloadData. The day format drops the year and a
     * leading weekday, so "dd/MM/yyyy" becomes "dd/MM". weekStartsOnSunday is set before
     * reloadData because it unboxes the value.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_debts_dynamics_main, container, false);

        monthFormat = new SimpleDateFormat("LLL", AppUtils.getCurrentLocale());
        monthYearFormat = new SimpleDateFormat("LLL/yy", AppUtils.getCurrentLocale());
        yearFormat = new SimpleDateFormat("yyyy", AppUtils.getCurrentLocale());

        SharedPreferences prefsApp = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        String currentDateFormat = prefsApp.getString("S11", "dd/MM/yyyy");
        currentDateFormat = currentDateFormat.replace("/yyyy", "").replace("/yy", "").replace("EEE-", "");
        df = new SimpleDateFormat(currentDateFormat, AppUtils.getCurrentLocale());
        weekStartsOnSunday = prefsApp.getBoolean("S15", false);

        // Arguments are reset only on a fresh start, so restored arguments survive state
        // restoration.
        if (!getMainActivity().isRestoringState()) {
            reloadData();
        }

        textColor = AppUtils.getThemeAttrColor(getActivity().getTheme(), android.R.attr.editTextColor);
        SharedPreferences pref = getMainActivity().getAppPrefs();
        savedCurrencySymbol = pref.getString("K7", "");
        savedAccountId = pref.getLong("K6", 0);

        return view;
    }

    /**
     * Clears the detail line when the chart selection is removed.
     */
    @Override
    public void onNothingSelected() {
        TextView tv = (TextView) getView().findViewById(R.id.details);
        tv.setText("");
    }

    /**
     * Builds the pager and its dots, then restores the page last saved under S63.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPager(view);
        pageIndicators = AppUtils.createPageDots(getActivity(), view, 2);

        int mainPage = BaseActivity.getDefaultPrefs().getInt("S63", 0);
        viewPager.setCurrentItem(mainPage);
        AppUtils.updatePageDots(getActivity(), pageIndicators, mainPage, 2);
    }

    /**
     * Shows the selected line's label, the column label at the entry's X index, and the value with
     * the current currency symbol.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        getMainActivity().hapticFeedback(chart);
        String label = chart.getLineData().getDataSetByIndex(h.getDataSetIndex()).getLabel();
        String period = labels.get(Float.valueOf(e.getX()).intValue());
        TextView tv = (TextView) getView().findViewById(R.id.details);
        tv.setText(label + " - " + period + " - " + MoneyFormat.formatMoneyText(String.valueOf(e.getY())) + " " + currencySymbol);

    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.main_menu_debts_dynamics);
    }

    /**
     * Returns the same string resource id used by getAppName.
     */
    @Override
    public int getPosition() {
        return R.string.main_menu_debts_dynamics;
    }
}
