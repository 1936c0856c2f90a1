/*
 * Draws the dashboard's finance trend card, a line chart of income, expense and profit per period,
 * with totals shown below it. refresh reads the chosen period type from the "S98" preference and
 * picks a time window of eight periods (or one month, split by day). It runs the grouped SQL built
 * by buildTrendQuery and sums the rows per period start, then lays them out as chart entries
 * indexed like periodStarts. buildMenu and onMenuItemSelected write a new period code to "S98" and
 * ask the host to mark the card changed. The two Boolean preference caches and both date formats
 * are filled lazily on first use and are never reset afterwards.
 */
package com.beldetec.money.dashboard.cards;

import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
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
import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.report.BudgetItem;
import com.beldetec.money.report.PeriodType;
import com.beldetec.money.report.PositiveValueFormatter;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Dashboard card whose chart row goes into holders and whose total lines go into items, both
 * rebuilt by each refresh call.
 */
public class FinanceTrendCard extends DashboardRecordCard {

    /**
     * Lazily created month-name formatter, used only for MONTH period labels.
     */
    private SimpleDateFormat monthFormat;
    /**
     * Lazily created formatter for every other period type, built once from the date pattern
     * preference with its year part removed.
     */
    private SimpleDateFormat labelFormat;

    /**
     * Cached "S15" preference. It stays null until isFiscalCalendarEnabled first reads it, then
     * keeps that value for the life of this card.
     */
    private Boolean useFiscalCalendar;
    /**
     * Cached "S62" preference, filled on the first isCategoryFilterEnabled call and never re-read.
     */
    private Boolean useCategoryFilter;

    public FinanceTrendCard(DashboardFragment host) {
        super(host, host.getString(R.string.dash_card_title_finances_trend), R.drawable.card_finance_trend);
    }

    /**
     * Thin wrapper so that bucket keys from the cursor and from the period walk in refresh are
     * normalized by the same call and compare equal.
     */
    private long startOfDay(long millis) {
        return AppUtils.startOfDay(millis);
    }

    /**
     * Builds one SQL query returning one row per (period bucket, C74 value) with the summed L18,
     * limited to rows whose L4 falls within start..end inclusive. The bucket start is computed by
     * SQLite: L4 milliseconds are divided by 1000, turned into a local date, shifted by the period
     * type's date modifier, and then converted back to milliseconds as column L5.
     */
    private String buildTrendQuery(long start, long end, String periodTypeName) {
        String format = PeriodType.fromCode(periodTypeName).getDateModifier();
        // The modifier's "%1" placeholder becomes "0" when the fiscal calendar preference is on
        // and "1" when it is off.
        format = format.replace("%1", isFiscalCalendarEnabled() ? "0" : "1");
        StringBuilder sql = new StringBuilder();
        // The LEFT JOIN keeps rows with no T6 match (b.L46 IS NULL) and drops only rows whose
        // joined L46 equals '1'.
        sql.append("SELECT ")
           .append("a.").append("C74").append(" AS ").append("C74")
           .append(", strftime('%s', date(a.").append("L4").append("/1000, 'unixepoch', 'localtime',").append(format).append(")) * 1000 AS ").append("L5")
           .append(",SUM(").append("L18").append(") AS  ").append("L18")
           .append(" FROM ").append("T23").append(" a ")
           .append(" LEFT JOIN ").append("T6").append(" b ON a.").append("C26").append(" = b.").append("id")
           .append(" WHERE a.").append("L4").append(" >= '").append(start).append("' AND a.").append("L4").append(" <= '").append(end).append("' ")
           .append(" AND (b.").append("L46").append(" IS NULL OR b.").append("L46").append(" != '1' ) ")
           .append(" AND a.").append("C74").append(" IN (");
            // Restricts C74 to the report codes when the category filter preference is on,
            // otherwise to all codes.
            if (isCategoryFilterEnabled()) {
                sql.append(TransactionDirection.getReportSqlCodes());
            } else {
                sql.append(TransactionDirection.getAllSqlCodes());
            }
        sql.append(") ");
        // Each of the six preference keys below adds one equality condition when its stored Long
        // is present and positive. A null or zero value adds nothing, and a value of another type
        // throws a ClassCastException that refresh passes to reportError.
        Map<String, ?> filter = host.getMainActivity().getAllAppPrefs();
        Long filterValue = (Long) filter.get("K67");
        if (filterValue != null && filterValue > 0) {
            sql.append(" AND a.").append("L71").append(" = '").append(filterValue).append("' ");
        }
        filterValue = (Long) filter.get("K65");
        if (filterValue != null && filterValue > 0) {
            sql.append(" AND a.").append("C83").append(" = '").append(filterValue).append("' ");
        }
        filterValue = (Long) filter.get("K59");
        if (filterValue != null && filterValue > 0) {
            sql.append(" AND a.").append("C75").append(" = '").append(filterValue).append("' ");
        }
        filterValue = (Long) filter.get("K61");
        if (filterValue != null && filterValue > 0) {
            sql.append(" AND a.").append("C26").append(" = '").append(filterValue).append("' ");
        }
        filterValue = (Long) filter.get("K57");
        if (filterValue != null && filterValue > 0) {
            sql.append(" AND a.").append("C46").append(" = '").append(filterValue).append("' ");
        }
        filterValue = (Long) filter.get("K63");
        if (filterValue != null && filterValue > 0) {
            sql.append(" AND a.").append("C42").append(" = '").append(filterValue).append("' ");
        }
        // Grouping by bucket and C74 yields at most one row per direction code per period. HAVING
        // drops any group whose sum is zero or negative, so such periods reach refresh with no row
        // at all.
        sql.append(" GROUP BY ").append("L5").append(", a.").append("C74")
           .append(" HAVING SUM(").append("L18").append(") > 0 ");
        return sql.toString();
    }

    /**
     * Returns the x-axis label for a period start: an abbreviated month name for MONTH, and the
     * user's day/month pattern for every other period type.
     */
    private String formatPeriodLabel(String periodTypeName, long millis) {
        if (PeriodType.MONTH.getCode().equals(periodTypeName)) {
            if (monthFormat == null) {
                // "LLL" is the stand-alone abbreviated month form, localized with the app's
                // current locale.
                monthFormat = new SimpleDateFormat("LLL", AppUtils.getCurrentLocale());
            }
            return monthFormat.format(new Date(millis));
        }
        if (labelFormat == null) {
            // The user's date pattern, falling back to "dd/MM/yyyy" when the "S11" preference is
            // not set.
            String pattern = PreferenceManager.getDefaultSharedPreferences(host.getMainActivity()).getString("S11", "dd/MM/yyyy");
            // "/yyyy" is stripped before "/yy". In the other order, "dd/MM/yyyy" would lose only
            // its first "/yy" and become "dd/MMyy". In this order it becomes "dd/MM", and an
            // "EEE-" weekday prefix is removed as well.
            pattern = pattern.replace("/yyyy", "").replace("/yy", "").replace("EEE-", "");
            labelFormat = new SimpleDateFormat(pattern, AppUtils.getCurrentLocale());
        }
        return labelFormat.format(new Date(millis));
    }

    /**
     * Static key identifying this card type. getCardId returns the same value.
     */
    public static String getCardKey() {
        return "G3";
    }

    /**
     * Reads "S62" once, defaulting to false, and serves the cached value afterwards.
     */
    private boolean isCategoryFilterEnabled() {
        if (useCategoryFilter == null) {
            useCategoryFilter = BaseActivity.getDefaultPrefs().getBoolean("S62", false);
        }
        return useCategoryFilter;
    }

    /**
     * Reads "S15" once, defaulting to false, and serves the cached value afterwards.
     * buildTrendQuery and the WEEK window both depend on it.
     */
    private boolean isFiscalCalendarEnabled() {
        if (useFiscalCalendar == null) {
            useFiscalCalendar = BaseActivity.getDefaultPrefs().getBoolean("S15", false);
        }
        return useFiscalCalendar;
    }

    /**
     * Rebuilds the card: a header text, one chart row and up to three total lines. Clearing items
     * and holders first stops a repeated refresh from stacking duplicates, and an empty result
     * leaves the card with neither. Any exception goes to reportError, and the cursor is closed in
     * finally whether or not it was used.
     */
    @Override
    public void refresh() {
        items.clear();
        holders.clear();
        Cursor cursor = null;
       try {
            long start;
            long end;
            // The period type defaults to WEEK when "S98" has never been written.
            String periodTypeName = BaseActivity.getDefaultPrefs().getString("S98", PeriodType.WEEK.getCode());
            Map<String, ?> filterPrefs = host.getMainActivity().getAllAppPrefs();
            // Header text is the period label followed by each non-empty filter description, each
            // joined with ". ", as in "<period label>. <filter one>. <filter two>".
            StringBuilder sb = new StringBuilder();
            if (PeriodType.DAY.getCode().equals(periodTypeName)) {
                sb.append(host.getString(R.string.popup_trend_last_8_days));
            } else if (PeriodType.MONTH.getCode().equals(periodTypeName)) {
                sb.append(host.getString(R.string.popup_trend_last_8_months));
            } else if (PeriodType.WEEK.getCode().equals(periodTypeName)) {
                sb.append(host.getString(R.string.popup_trend_last_8_weeks));
            } else if (PeriodType.MONTH_CURRENT.getCode().equals(periodTypeName)) {
                sb.append(host.getString(R.string.popup_trend_current_month));
            } else if (PeriodType.MONTH_PREVIOUS.getCode().equals(periodTypeName)) {
                sb.append(host.getString(R.string.popup_trend_previous_month));
            } else if (PeriodType.QUARTER.getCode().equals(periodTypeName)) {
                sb.append(host.getString(R.string.popup_trend_last_8_quarters));
            } else if (PeriodType.HALF_YEAR.getCode().equals(periodTypeName)) {
                sb.append(host.getString(R.string.popup_trend_last_8_half_of_years));
            }
            String filter = (String) filterPrefs.get("K68");
            if (filter != null && !"".equals(filter)) {
                sb.append(". ").append(filter);
            }
            filter = (String) filterPrefs.get("K64");
            if (filter != null && !"".equals(filter)) {
                sb.append(". ").append(filter);
            }
            filter = (String) filterPrefs.get("K66");
            if (filter != null && !"".equals(filter)) {
                sb.append(". ").append(filter);
            }
            filter = (String) filterPrefs.get("K60");
            if (filter != null && !"".equals(filter)) {
                sb.append(". ").append(filter);
            }
            filter = (String) filterPrefs.get("K62");
            if (filter != null && !"".equals(filter)) {
                sb.append(". ").append(filter);
            }
            filter = (String) filterPrefs.get("K58");
            if (filter != null && !"".equals(filter)) {
                sb.append(". ").append(filter);
            }
            lastUpdateText = sb.toString();

            // Each branch spans eight periods ending with the current one. DAY goes back 7 days,
            // QUARTER goes back 21 months (7 quarters), HALF_YEAR goes back 42 months (7 halves)
            // and WEEK goes back 49 days (7 weeks). MONTH starts 7 months back and runs to the end
            // of the current month.
            if (PeriodType.DAY.getCode().equals(periodTypeName)) {
                // DAY example: the start of today minus 7 days through the end of today gives 8
                // daily buckets once the loop below steps by 1 day.
                start = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -7);
                end = AppUtils.endOfDay(System.currentTimeMillis());
            } else if (PeriodType.MONTH.getCode().equals(periodTypeName)) {
                // MONTH example: the start of the current month minus 7 months, stepping 1 month
                // up to the end of this month, gives 8 months.
                start = AppUtils.addMonthsToMillis(AppUtils.startOfMonth(System.currentTimeMillis()), -7);
                end = AppUtils.endOfMonth(System.currentTimeMillis());
            } else if (PeriodType.MONTH_CURRENT.getCode().equals(periodTypeName)) {
                // MONTH_CURRENT and MONTH_PREVIOUS have no branch of their own in the period walk
                // below, so they fall to the daily step and get one point per day of that month.
                start = AppUtils.startOfMonth(System.currentTimeMillis());
                end = AppUtils.endOfMonth(System.currentTimeMillis());
            } else if (PeriodType.MONTH_PREVIOUS.getCode().equals(periodTypeName)) {
                start = AppUtils.startOfPreviousMonth(System.currentTimeMillis());
                end = AppUtils.endOfPreviousMonth(System.currentTimeMillis());
            } else if (PeriodType.QUARTER.getCode().equals(periodTypeName)) {
                start = AppUtils.startOfQuarter(System.currentTimeMillis());
                // 21 months is 7 quarters. With the current quarter included, stepping by 3 months
                // gives 8 quarter starts.
                start = AppUtils.addMonthsToMillis(start,-21);
                end = AppUtils.endOfQuarter(System.currentTimeMillis());
            } else if (PeriodType.HALF_YEAR.getCode().equals(periodTypeName)) {
                start = AppUtils.startOfHalfYear(System.currentTimeMillis());
                // 42 months is 7 half-years. Stepping by 6 months up to the end of the current
                // half-year gives 8 starts.
                start = AppUtils.addMonthsToMillis(start,-42);
                end = AppUtils.endOfHalfYear(System.currentTimeMillis());
            } else {
                // any other period falls back to weeks
                start = AppUtils.addDays(AppUtils.startOfWeek(System.currentTimeMillis(), isFiscalCalendarEnabled()), -49);
                end = AppUtils.endOfWeek(System.currentTimeMillis(), isFiscalCalendarEnabled());
            }
            // The query text already holds every value, so the argument array is empty.
            cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(buildTrendQuery(start, end, periodTypeName), new String[] {});
            // With no rows, nothing is added, so the card shows neither a chart nor totals.
            if (cursor != null && cursor.getCount() > 0) {
                int textColor = AppUtils.getThemeColor(host.getActivity().getTheme(), android.R.attr.editTextColor);
                // One inflated row holds the chart and the sum_details text that the selection
                // listener updates.
                View row = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.dashboard_card_trend_chart_row, null);
                LineChart chart = row.findViewById(R.id.chart);
                // Tapping a point shows that point's y value, which is already in currency units,
                // formatted as money. Clearing the selection empties the text.
                chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                    @Override
                    public void onValueSelected(Entry e, Highlight h) {
                        TextView sumView = row.findViewById(R.id.sum_details);
                        sumView.setText(MoneyFormat.formatMoneyAmount(BigDecimal.valueOf(e.getY())));
                    }
                    @Override
                    public void onNothingSelected() {
                        TextView sumView = row.findViewById(R.id.sum_details);
                        sumView.setText("");
                    }
                });
                chart.getDescription().setEnabled(false);
                chart.setNoDataText(host.getString(R.string.no_data_found));

                chart.setHighlightPerTapEnabled(true);
                chart.setTouchEnabled(true);
                chart.setDragEnabled(true);
                chart.setScaleEnabled(true);
                chart.setDrawGridBackground(false);
                chart.setPinchZoom(true);

                XAxis xAxis = chart.getXAxis();
                xAxis.setTextSize(10f);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                xAxis.setDrawAxisLine(false);
                // The x axis starts at index 0 with one unit of padding, matching the entries,
                // which are indexed 0..n-1.
                xAxis.setSpaceMin(1f);
                xAxis.setAxisMinimum(0);

                xAxis.setTextColor(textColor);

                YAxis leftAxis = chart.getAxisLeft();
                leftAxis.setDrawGridLines(true);
                // The axis is not pinned to zero, so it can fit negative profit values.
                leftAxis.setStartAtZero(false);
                leftAxis.setTextColor(textColor);

                YAxis rightAxis = chart.getAxisRight();
                rightAxis.setDrawAxisLine(false);
                rightAxis.setDrawGridLines(false);
                rightAxis.setDrawLabels(false);

                chart.getLegend().setTextColor(textColor);
                chart.getLegend().setEnabled(false);

                // Walks from start to end one period at a time and records each period's
                // start-of-day as a key. start is reused as the walking cursor and ends past end.
                long periodStart;
                ArrayList<Long> periodStarts = new ArrayList<>();
                LongSparseArray<BudgetItem> periodReport = new LongSparseArray<>();
                ArrayList<Entry> incomeData = new ArrayList<Entry>();
                ArrayList<Entry> expenseData = new ArrayList<Entry>();
                ArrayList<Entry> profitData = new ArrayList<Entry>();
                while (start <= end) {
                    if (PeriodType.MONTH.getCode().equals(periodTypeName)) {
                        periodStart = AppUtils.startOfMonth(start);
                    } else if (PeriodType.QUARTER.getCode().equals(periodTypeName)) {
                        periodStart = AppUtils.startOfMonth(start);
                    } else if (PeriodType.HALF_YEAR.getCode().equals(periodTypeName)) {
                        periodStart = AppUtils.startOfMonth(start);
                    } else if (PeriodType.WEEK.getCode().equals(periodTypeName)) {
                        // WEEK aligns each step to the week start using the cached fiscal flag,
                        // which isFiscalCalendarEnabled has already filled while the window and
                        // the query were built.
                        periodStart = AppUtils.startOfWeek(start, useFiscalCalendar);
                    } else {
                        periodStart = AppUtils.truncateToDay(start);
                    }
                    // Keys are normalized through startOfDay, as the cursor dates are below, so
                    // that the lookups in the label loop match.
                    periodStarts.add(startOfDay(periodStart));
                    if (PeriodType.MONTH.getCode().equals(periodTypeName)) {
                        // Steps by whole periods from the aligned start. For QUARTER, 3-month
                        // steps from a quarter start stay on quarter boundaries.
                        start = AppUtils.addMonthsToMillis(periodStart, 1);
                    } else if (PeriodType.QUARTER.getCode().equals(periodTypeName)) {
                        start = AppUtils.addMonthsToMillis(periodStart, 3);
                    } else if (PeriodType.HALF_YEAR.getCode().equals(periodTypeName)) {
                        start = AppUtils.addMonthsToMillis(periodStart, 6);
                    } else if (PeriodType.WEEK.getCode().equals(periodTypeName)) {
                        start = AppUtils.addDays(periodStart, 7);
                    } else {
                        start = AppUtils.addDays(periodStart, 1);
                    }
                }
                String transactionType;
                Long date;
                Long sumValue;
                BudgetItem budgetItem;
                long totalIncome = 0;
                long totalExpense = 0;
                // Accumulates each cursor row into the BudgetItem for its bucket. L18 sums are
                // whole cents, as the fromCents conversions later show.
                while (cursor.moveToNext()) {
                    date = cursor.getLong(cursor.getColumnIndex("L5"));
                    sumValue = cursor.getLong(cursor.getColumnIndex("L18"));
                    transactionType = cursor.getString(cursor.getColumnIndex("C74"));
                    // normalize to the start of the day
                    date = startOfDay(date);
                    budgetItem = periodReport.get(date);
                    if (budgetItem == null) {
                        // Income and expense are zeroed explicitly before any += so that each sum
                        // starts from 0, whatever the constructor sets.
                        budgetItem = new BudgetItem(0L, null);
                        periodReport.put(date, budgetItem);
                        budgetItem.income = 0L;
                        budgetItem.expense = 0L;
                    }
                    // Any C74 value that isIncoming rejects is counted as expense. The card totals
                    // accumulate alongside the per-period sums.
                    if (TransactionDirection.isIncoming(transactionType)) {
                        // income
                        budgetItem.income += sumValue;
                        totalIncome += sumValue;
                    } else {
                        // expense
                        budgetItem.expense += sumValue;
                        totalExpense += sumValue;
                    }
                }
                // One label and one entry per period start, at the same index in all four lists,
                // so that the x-axis formatter can look labels up by entry index.
                ArrayList<String> periodLabels = new ArrayList<String>();
                for (int index = 0; index < periodStarts.size(); index++) {
                    Long pStart = periodStarts.get(index);
                    periodLabels.add(formatPeriodLabel(periodTypeName, pStart));
                    if (periodReport.indexOfKey(pStart) >= 0) {
                        budgetItem = periodReport.get(pStart);
                        // Cents are converted to currency units before becoming float chart
                        // values. For example, 12345 cents becomes 123.45.
                        incomeData.add(new Entry(index, MoneyFormat.fromCents(budgetItem.income).floatValue()));
                        expenseData.add(new Entry(index, MoneyFormat.fromCents(budgetItem.expense).floatValue()));
                        // Profit is income minus expense for the period, so it can be negative
                        // when expense is larger.
                        profitData.add(new Entry(index, MoneyFormat.fromCents(budgetItem.income - budgetItem.expense).floatValue()));
                    } else {
                        // Periods with no rows still get zero points, so every line has one point
                        // per period and indices stay aligned with labels.
                        incomeData.add(new Entry(index, 0f));
                        expenseData.add(new Entry(index, 0f));
                        profitData.add(new Entry(index, 0f));
                    }

                }

                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

                int incomeColor = AppUtils.getAppColor(R.color.income);
                // The three datasets differ only in data, label and colour. All plot against the
                // left axis, use the same highlight colour, and format values with
                // PositiveValueFormatter.
                LineDataSet set = new LineDataSet(incomeData, host.getString(R.string.income));
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                set.setColor(incomeColor);
                set.setCircleColor(incomeColor);
                set.setLineWidth(2f);
                set.setCircleSize(3f);
                set.setFillAlpha(65);
                set.setFillColor(incomeColor);
                set.setDrawCircleHole(false);
                set.setHighLightColor(Color.rgb(244, 117, 117));
                set.setValueFormatter(new PositiveValueFormatter());
                dataSets.add(set);

                int expenseColor = AppUtils.getAppColor(R.color.expense);
                set = new LineDataSet(expenseData, host.getString(R.string.expense));
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                set.setColor(expenseColor);
                set.setCircleColor(expenseColor);
                set.setLineWidth(2f);
                set.setCircleSize(3f);
                set.setFillAlpha(65);
                set.setFillColor(expenseColor);
                set.setDrawCircleHole(false);
                set.setHighLightColor(Color.rgb(244, 117, 117));
                set.setValueFormatter(new PositiveValueFormatter());
                dataSets.add(set);

                int balanceColor = AppUtils.getAppColor(R.color.balance);
                set = new LineDataSet(profitData, host.getString(R.string.profit));
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                set.setColor(balanceColor);
                set.setCircleColor(balanceColor);
                set.setLineWidth(2f);
                set.setCircleSize(3f);
                set.setFillAlpha(65);
                set.setFillColor(balanceColor);
                set.setDrawCircleHole(false);
                set.setHighLightColor(Color.rgb(244, 117, 117));
                set.setValueFormatter(new PositiveValueFormatter());
                dataSets.add(set);

                // Labels only odd indices and returns "" for even ones. For 8 periods, indices 1,
                // 3, 5 and 7 are labelled, which thins out crowded labels. The float axis value is
                // truncated to an int index.
                IAxisValueFormatter formatter = new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        int index = Float.valueOf(value).intValue();
                        if (index % 2 != 1) {
                            return "";
                        } else {
                            return periodLabels.get(index);
                        }
                    }
                };

                xAxis.setValueFormatter(formatter);

                LineData lineData = new LineData(dataSets);
                lineData.setValueTextSize(AppUtils.resolveThemeAttrData(host.getMainActivity().getTheme(), R.attr.handyReportTextSize));
                // Point values are drawn only when there are at most 3 periods. The 8-period
                // windows and the daily current or previous month all hide them.
                if (periodStarts.size() > 3) {
                    lineData.setValueTextColor(R.color.transparent);
                    lineData.setDrawValues(false);
                } else {
                    lineData.setValueTextColor(textColor);
                    lineData.setDrawValues(true);
                }
                chart.setData(lineData);

                chart.zoom(0, 0, 0, 0);

                // The chart row is the only holder this card adds. The total lines follow as
                // items.
                holders.add(new DashboardCard.CardRow(row));

                // The account key is appended after each formatted amount as the currency label.
                String currencyCode = BaseFragment.getAccountKey(host.getMainActivity());
                String totalStr;
                DashboardCard.CardItem item;
                // The total income line appears only when the sum is positive. The expense line
                // follows the same rule.
                if (totalIncome > 0) {
                    totalStr = AppUtils.colorizeHtml(ColorPickerBox.toHex(AppUtils.resolveThemeColor(host.getMainActivity(), R.attr.handyIncomeColor)), MoneyFormat.formatMoneyAmount(MoneyFormat.fromCents(totalIncome)) + " " + currencyCode);
                    item = new DashboardCard.CardItem();
                    item.text = host.getString(R.string.total_income);
                    item.value = AppUtils.fromHtml(totalStr);
                    items.add(item);
                }
                if (totalExpense > 0) {
                    totalStr = AppUtils.colorizeHtml(ColorPickerBox.toHex(AppUtils.resolveThemeColor(host.getMainActivity(), R.attr.handyExpenseColor)), MoneyFormat.formatMoneyAmount(MoneyFormat.fromCents(totalExpense)) + " " + currencyCode);
                    item = new DashboardCard.CardItem();
                    item.text = host.getString(R.string.total_expense);
                    item.value = AppUtils.fromHtml(totalStr);
                    items.add(item);
                }
                // Profit is shown only when both totals are positive. It is income minus expense
                // and can be negative, coloured with the theme's balance colour.
                if (totalExpense > 0 && totalIncome > 0) {
                    totalStr = AppUtils.colorizeHtml(ColorPickerBox.toHex(AppUtils.resolveThemeColor(host.getMainActivity(), R.attr.handyBalanceColor)), MoneyFormat.formatMoneyAmount(MoneyFormat.fromCents(totalIncome - totalExpense)) + " " + currencyCode);
                    item = new DashboardCard.CardItem();
                    item.text = host.getString(R.string.total_profit);
                    item.value = AppUtils.fromHtml(totalStr);
                    items.add(item);
                }
            }
        } catch (Exception e) {
            reportError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void buildMenu(Menu m) {
        m.add(Menu.NONE, R.id.dash_card_filter, Menu.NONE, host.getString(R.string.popup_filter));
        String periodTypeName = BaseActivity.getDefaultPrefs().getString("S98", PeriodType.WEEK.getCode());
        Menu sub = m.addSubMenu(host.getString(R.string.popup_period));
        if (!PeriodType.DAY.getCode().equals(periodTypeName)) {
            sub.add(Menu.NONE, R.id.dash_card_trend_last_8_days, Menu.NONE, host.getString(R.string.popup_trend_last_8_days));
        }
        if (!PeriodType.WEEK.getCode().equals(periodTypeName)) {
            sub.add(Menu.NONE, R.id.dash_card_trend_last_8_weeks, Menu.NONE, host.getString(R.string.popup_trend_last_8_weeks));
        }
        if (!PeriodType.MONTH.getCode().equals(periodTypeName)) {
            sub.add(Menu.NONE, R.id.dash_card_trend_last_8_months, Menu.NONE, host.getString(R.string.popup_trend_last_8_months));
        }
        if (!PeriodType.MONTH_CURRENT.getCode().equals(periodTypeName)) {
            sub.add(Menu.NONE, R.id.dash_card_trend_current_month, Menu.NONE, host.getString(R.string.popup_trend_current_month));
        }
        if (!PeriodType.MONTH_PREVIOUS.getCode().equals(periodTypeName)) {
            sub.add(Menu.NONE, R.id.dash_card_trend_previous_month, Menu.NONE, host.getString(R.string.popup_trend_previous_month));
        }
        if (!PeriodType.QUARTER.getCode().equals(periodTypeName)) {
            sub.add(Menu.NONE, R.id.dash_card_trend_quarter, Menu.NONE, host.getString(R.string.popup_trend_last_8_quarters));
        }
        if (!PeriodType.HALF_YEAR.getCode().equals(periodTypeName)) {
            sub.add(Menu.NONE, R.id.dash_card_trend_half_of_year, Menu.NONE, host.getString(R.string.popup_trend_last_8_half_of_years));
        }
    }

    @Override
    public boolean onMenuItemSelected(int resId) {
        if (resId == R.id.dash_card_trend_last_8_days) {
            BaseActivity.getDefaultPrefs().edit().putString("S98", PeriodType.DAY.getCode()).apply();
            host.markChanged(this);
        } else if (resId == R.id.dash_card_trend_last_8_weeks) {
            BaseActivity.getDefaultPrefs().edit().putString("S98", PeriodType.WEEK.getCode()).apply();
            host.markChanged(this);
        } else if (resId == R.id.dash_card_trend_last_8_months) {
            BaseActivity.getDefaultPrefs().edit().putString("S98", PeriodType.MONTH.getCode()).apply();
            host.markChanged(this);
        } else if (resId == R.id.dash_card_trend_current_month) {
            BaseActivity.getDefaultPrefs().edit().putString("S98", PeriodType.MONTH_CURRENT.getCode()).apply();
            host.markChanged(this);
        } else if (resId == R.id.dash_card_trend_previous_month) {
            BaseActivity.getDefaultPrefs().edit().putString("S98", PeriodType.MONTH_PREVIOUS.getCode()).apply();
            host.markChanged(this);
        } else if (resId == R.id.dash_card_trend_quarter) {
            BaseActivity.getDefaultPrefs().edit().putString("S98", PeriodType.QUARTER.getCode()).apply();
            host.markChanged(this);
        } else if (resId == R.id.dash_card_trend_half_of_year) {
            BaseActivity.getDefaultPrefs().edit().putString("S98", PeriodType.HALF_YEAR.getCode()).apply();
            host.markChanged(this);
        } else {
            if (resId == R.id.dash_card_filter) {
                // The dialog receives this card. The dialog manager and tag come from the host
                // activity, with the dialog's class name used as the tag.
                FilterDialog dialog = FilterDialog.newInstance(this);
                dialog.show(host.getMainActivity().getDialogFragmentManager(), FilterDialog.class.getName());
            }
            return false;
        }
        return true;
    }

    @Override
    public String getCardId() {
        return getCardKey();
    }

    @Override
    public boolean isFinanceCard() {
        return true;
    }
}
