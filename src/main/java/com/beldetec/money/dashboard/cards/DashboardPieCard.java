/*
 * Builds a dashboard card that sums transactions over a chosen period into a pie chart that can be
 * drilled down through up to three ancestor levels of the grouped entity. refresh reads the
 * period, report type and filter preferences and runs the SQL from buildReportQuery. It turns each
 * result row into a leaf slice, hangs it under its ancestor slices in rootSlices, and adds a total
 * item. fillEntries copies one level of that tree into the parallel entries, colors and
 * legendEntries lists, and updateChart pushes them to the chart. drilledSlice and selectedIndex
 * are shared by the selection listener and both drill buttons, and refresh resets them.
 */
package com.beldetec.money.dashboard.cards;

import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.report.DateBehavior;
import com.beldetec.money.report.DecimalValueFormatter;
import com.beldetec.money.report.ReportType;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Fills the inherited items, holders and lastUpdateText on each refresh. The slice tree and the
 * three chart lists below belong to this instance.
 */
public class DashboardPieCard extends DashboardRecordCard {

    /**
     * Chart values for the level on screen. Index i here, in colors, in legendEntries and in the
     * displayed slice list all refer to the same slice, and getSliceAt and the selection listener
     * rely on that.
     */
    private ArrayList<PieEntry> entries = new ArrayList<>();
    private ArrayList<Integer> colors = new ArrayList<>();
    /**
     * Theme text size read in refresh and applied to legend and value labels. It stays 0 until the
     * first refresh that returns rows.
     */
    private int valueTextSize;
    private int textColor;
    /**
     * Boxed so that null means the preference has not been read yet. The getters below load it on
     * first use and keep it in the field afterwards.
     */
    private Boolean groupByParent;
    private Boolean weekStartsOnMonday;
    private Boolean legendHidden;
    /**
     * Sum of all leaf amounts in cents for the current refresh. Each row is added exactly once,
     * whatever its depth in the tree.
     */
    private long total;
    /**
     * Top level of the slice tree. A slice's total is the sum of the row amounts beneath it, so a
     * parent's value equals the sum of its children's values.
     */
    private ArrayList<PieSlice> rootSlices = new ArrayList<>();
    private ArrayList<LegendEntry> legendEntries = new ArrayList<>();
    // Drill-down state: null = showing root level; non-null = showing children of that slice
    private PieSlice drilledSlice = null;
    // Index of currently highlighted sector (-1 = none)
    private int selectedIndex = -1;

    public DashboardPieCard(DashboardFragment host) {
        // Title and icon are fixed resources.
        super(host, host.getString(R.string.dash_card_title_money_flow), R.drawable.card_pie_chart);
    }

    /**
     * This value switches buildReportQuery between the full and the non-debt direction code lists.
     */
    private boolean isGroupByParent() {
        if (groupByParent == null) {
            groupByParent = BaseActivity.getDefaultPrefs().getBoolean("S62", false);
        }
        return groupByParent;
    }

    /**
     * Cached like isGroupByParent. It decides where week ranges begin for the previous-week and
     * default periods.
     */
    private boolean isWeekStartsOnMonday() {
        if (weekStartsOnMonday == null) {
            weekStartsOnMonday = BaseActivity.getDefaultPrefs().getBoolean("S15", false);
        }
        return weekStartsOnMonday;
    }

    /**
     * Cached flag. onMenuItemSelected flips the field and the stored preference together, so
     * refresh and buildMenu see the same value.
     */
    private boolean isLegendHidden() {
        if (legendHidden == null) {
            legendHidden = BaseActivity.getDefaultPrefs().getBoolean("I56", false);
        }
        return legendHidden;
    }

    @Override
    public void refresh() {
        // All per-refresh state is cleared first. A refresh with no rows therefore leaves an empty
        // card, and no drill level points into the old tree.
        items.clear();
        holders.clear();
        rootSlices.clear();
        total = 0;
        drilledSlice = null;
        selectedIndex = -1;

        Cursor cursor = null;
        ReportType reportType;
        try {
            // Missing preferences fall back to expense by category and the current month.
            String reportTypeKey = BaseActivity.getDefaultPrefs().getString("I37", ReportType.EXPENSE_BY_CATEGORY.getKey());
            String dateType = BaseActivity.getDefaultPrefs().getString("I36", DateBehavior.CURRENT_MONTH.getKey());

            reportType = ReportType.fromKey(reportTypeKey);
            long dateFrom;
            long dateTo;

            // One snapshot of all preferences serves both the subtitle and the amount column
            // choice below. buildReportQuery takes its own snapshot.
            Map<String, ?> filters = host.getMainActivity().getAllAppPrefs();

            StringBuilder sb = new StringBuilder();
            // The subtitle is the period title and the report title joined by ". ", then each
            // non-empty filter value in a fixed order, e.g. "<period>. <report>. <K80 value>".
            sb.append(host.getString(DateBehavior.fromKey(dateType).getTitleResId())).append(". ");
            sb.append(host.getString(reportType.getTitleResId()));

            String filterValue;
            // Each filter value is cast to String. A stored value of another type throws
            // ClassCastException, which the catch below reports.
            filterValue = (String)filters.get("K80");
            if (filterValue != null && !"".equals(filterValue)) {
                sb.append(". ").append(filterValue);
            }
            filterValue = (String)filters.get("K76");
            if (filterValue != null && !"".equals(filterValue)) {
                sb.append(". ").append(filterValue);
            }
            filterValue = (String)filters.get("K78");
            if (filterValue != null && !"".equals(filterValue)) {
                sb.append(". ").append(filterValue);
            }
            filterValue = (String)filters.get("K72");
            if (filterValue != null && !"".equals(filterValue)) {
                sb.append(". ").append(filterValue);
            }
            filterValue = (String)filters.get("K74");
            if (filterValue != null && !"".equals(filterValue)) {
                sb.append(". ").append(filterValue);
            }
            filterValue = (String)filters.get("K70");
            if (filterValue != null && !"".equals(filterValue)) {
                sb.append(". ").append(filterValue);
            }

            lastUpdateText = sb.toString();

            Long prefFilter;
            // This Long filter restricts the query. It also switches each row's amount from L18 to
            // L10 and the total's currency label to the K70 text.
            prefFilter = (Long)filters.get("K69");

            // Ranges are computed from the current time. Any key not matched here, CURRENT_WEEK
            // included, gets this week's range from the final branch.
            if (DateBehavior.CURRENT_MONTH.getKey().equals(dateType)) {
                dateFrom = AppUtils.startOfMonth(System.currentTimeMillis());
                dateTo = AppUtils.endOfMonth(System.currentTimeMillis());
            } else if (DateBehavior.PREVIOUS_MONTH.getKey().equals(dateType)) {
                dateFrom = AppUtils.startOfPreviousMonth(System.currentTimeMillis());
                dateTo = AppUtils.endOfPreviousMonth(System.currentTimeMillis());
            } else if (DateBehavior.PREVIOUS_WEEK.getKey().equals(dateType)) {
                // The previous week is this week's start and end shifted back 7 days, so it
                // follows the same week-start rule as the current week.
                dateFrom = AppUtils.addDays(AppUtils.startOfWeek(System.currentTimeMillis(),isWeekStartsOnMonday()), -7);
                dateTo = AppUtils.addDays(AppUtils.endOfWeek(System.currentTimeMillis(), isWeekStartsOnMonday()), -7);
            } else if (DateBehavior.CURRENT_YEAR.getKey().equals(dateType)) {
                dateFrom = AppUtils.startOfYear(System.currentTimeMillis());
                dateTo = AppUtils.endOfYear(System.currentTimeMillis());
            } else if (DateBehavior.LAST_3_YEARS.getKey().equals(dateType)) {
                // Reaches back three years from the start of this year, and forward to the end of
                // this year.
                dateFrom = AppUtils.addYearsToMillis(
                        AppUtils.startOfYear(System.currentTimeMillis()), -3);
                dateTo = AppUtils.endOfYear(System.currentTimeMillis());
            } else {
                dateFrom = AppUtils.startOfWeek(System.currentTimeMillis(),isWeekStartsOnMonday());
                dateTo = AppUtils.endOfWeek(System.currentTimeMillis(),isWeekStartsOnMonday());
            }

            // The empty argument array means every value must be written into the SQL text, which
            // buildReportQuery does.
            cursor = HandyApplication.getDatabase().getReadableDatabase()
                    .rawQuery(buildReportQuery(dateFrom, dateTo, reportTypeKey), new String[] {});

            // Without rows nothing is inflated, so the card gets neither a chart row nor a total
            // item.
            if (cursor != null && cursor.getCount() > 0) {
                final View view = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.dashboard_card_pie_chart_row, null);
                // The drill buttons find the chart through their grandparent view. They must stay
                // two levels below the RelativeLayout that holds the chart.
                bindDrillUpButton(view);
                bindDrillDownButton(view);
                final PieChart chart = (PieChart) view.findViewById(R.id.chart);
                // Returning true consumes long presses on the chart so they go no further.
                chart.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return true;
                    }
                });
                // Selection drives the center text and which drill buttons show. It also records
                // selectedIndex for bindDrillDownButton.
                chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                    @Override
                    public void onValueSelected(Entry e, Highlight h) {
                        host.getMainActivity().hapticFeedback(chart);
                        if (e != null) {
                            // The highlight's x value is the tapped entry's index in the displayed
                            // level.
                            int index = (int) h.getX();
                            selectedIndex = index;
                            // Guards against an index past the current entries. In that case the
                            // center text and both drill buttons are cleared.
                            if (entries.size() > index) {
                                String label = entries.get(index).getLabel();
                                // The center text shows the label and the slice's raw amount, not
                                // the percentage drawn on the sector. A slice of 1250 cents has
                                // entry value 12.5, and MoneyFormat formats that amount.
                                BigDecimal sum = BigDecimal.valueOf(e.getY());
                                String centerText = label + "\n" + MoneyFormat.formatMoneyAmount(sum);
                                chart.setCenterText(centerText);
                                // Drill-up stays visible whenever a deeper level is on screen.
                                if (drilledSlice != null) {
                                    view.findViewById(R.id.drill_up).setVisibility(View.VISIBLE);
                                }
                                PieSlice sl = getSliceAt(index);
                                // Drill-down appears only for slices that have children. Leaves
                                // hide it.
                                if (sl != null && sl.children.size() > 0) {
                                    view.findViewById(R.id.drill_down).setVisibility(View.VISIBLE);
                                } else {
                                    view.findViewById(R.id.drill_down).setVisibility(View.GONE);
                                }
                            } else {
                                chart.setCenterText("");
                                view.findViewById(R.id.drill_up).setVisibility(View.GONE);
                                view.findViewById(R.id.drill_down).setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected() {
                        // Clearing the selection resets selectedIndex, so a later drill-down click
                        // does nothing.
                        chart.setCenterText("");
                        selectedIndex = -1;
                        if (drilledSlice != null) {
                            view.findViewById(R.id.drill_up).setVisibility(View.VISIBLE);
                        }
                        view.findViewById(R.id.drill_down).setVisibility(View.GONE);
                    }
                });
                chart.getDescription().setEnabled(false);
                // Percent mode makes updateChart pick PercentFormatter, so each sector shows its
                // share of the level on screen.
                chart.setUsePercentValues(true);
                chart.setHoleColor(Color.TRANSPARENT);
                chart.setHoleRadius(60f);
                chart.setDrawHoleEnabled(true);
                chart.setBackgroundColor(Color.TRANSPARENT);
                chart.setRotationAngle(0);
                chart.setRotationEnabled(true);
                chart.setNoDataText(host.getString(R.string.no_data_found));
                chart.animateXY(1500, 1500);
                chart.setDrawEntryLabels(false);

                // The theme's edit-text color is used for the legend, the center text and the
                // value labels.
                textColor = AppUtils.getThemeColor(host.getActivity().getTheme(), android.R.attr.editTextColor);

                Legend l = chart.getLegend();
                // With the legend hidden the chart is 320dp tall. With it shown the chart is 240dp
                // tall.
                if (isLegendHidden()) {
                    l.setEnabled(false);
                    chart.getLayoutParams().height = AppUtils.dpToPx(320);
                } else {
                    chart.getLayoutParams().height = AppUtils.dpToPx(240);
                }
                l.setTextColor(textColor);
                l.setDrawInside(false);
                l.setOrientation(Legend.LegendOrientation.VERTICAL);
                l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
                l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

                chart.setCenterTextColor(textColor);
                valueTextSize = AppUtils.resolveThemeAttrData(host.getMainActivity().getTheme(), R.attr.handyReportTextSize);
                chart.getLegend().setTextSize(valueTextSize);

                // Each row is one grouped entity with its summed amounts and up to three
                // ancestors. It becomes a leaf slice, and its amount is added to every ancestor
                // slice on the way down.
                while (cursor.moveToNext()) {
                    String cat = cursor.getString(cursor.getColumnIndex("C27"));
                    long catId = cursor.getLong(cursor.getColumnIndex("C26"));
                    long t = cursor.getLong(cursor.getColumnIndex("L18"));
                    long t2 = cursor.getLong(cursor.getColumnIndex("L10"));
                    long sumOrCt = 0;

                    // With a currency filter the amount in that currency is summed
                    if (prefFilter == null || prefFilter <= 0) {
                        sumOrCt = t;
                    } else {
                        sumOrCt = t2;
                    }

                    String color;
                    color = cursor.getString(cursor.getColumnIndex("C7"));
                    // Rows whose entity title is null or empty get the unknown-category label.
                    if (cat == null || "".equals(cat)) {
                        cat = host.getString(R.string.unknown_report_category);
                    }

                    // The leaf keeps the entity's own id and color. Ancestor slices come from
                    // findOrCreateSlice and are reused across rows.
                    PieSlice leaf = new PieSlice(catId, cat, color);
                    leaf.total = sumOrCt;
                    total += sumOrCt;

                    // Ancestors of the row's entity: category = direct parent, parent = its parent, grandparent = top
                    String grandparentTitle = cursor.getString(cursor.getColumnIndex("C30"));
                    String grandparentColor = cursor.getString(cursor.getColumnIndex("C33"));
                    // The tests below treat an ancestor id of 0 as no ancestor. Combinations other
                    // than the three handled, such as a grandparent without a parent, put the leaf
                    // at the root.
                    long grandparentId = cursor.getLong(cursor.getColumnIndex("C36"));
                    String parentTitle = cursor.getString(cursor.getColumnIndex("C29"));
                    String parentColor = cursor.getString(cursor.getColumnIndex("C32"));
                    long parentId = cursor.getLong(cursor.getColumnIndex("C35"));
                    String categoryTitle = cursor.getString(cursor.getColumnIndex("C28"));
                    String categoryColor = cursor.getString(cursor.getColumnIndex("C31"));
                    long categoryId = cursor.getLong(cursor.getColumnIndex("C34"));

                    // Insert into the tree under up to three ancestor levels
                    if (grandparentId == 0 && parentId == 0 && categoryId > 0) {
                        // one ancestor level
                        PieSlice slice = findOrCreateSlice(categoryId, categoryTitle, categoryColor, rootSlices);
                        // Worked case: a row of 500 under category 7 alone adds 500 to slice 7 and
                        // hangs the leaf under it. A second row under 7 reuses the same slice and
                        // adds its own amount.
                        slice.total += sumOrCt;
                        slice.children.add(leaf);
                    } else if (grandparentId == 0 && parentId > 0 && categoryId > 0) {
                        // two ancestor levels
                        PieSlice parentSlice = findOrCreateSlice(parentId, parentTitle, parentColor, rootSlices);
                        // Example: with parent 2 and category 5, root slice 2 gets the amount, its
                        // child 5 gets it too, and the leaf goes under 5.
                        PieSlice catSlice = findOrCreateSlice(categoryId, categoryTitle, categoryColor, parentSlice.children);
                        parentSlice.total += sumOrCt;
                        catSlice.total += sumOrCt;
                        catSlice.children.add(leaf);
                    } else if (grandparentId > 0 && parentId > 0 && categoryId > 0) {
                        // three ancestor levels
                        PieSlice ggpSlice = findOrCreateSlice(grandparentId, grandparentTitle, grandparentColor, rootSlices);
                        // Each level is looked up only among its parent's children, so the same id
                        // under two different parents becomes two slices.
                        PieSlice gpSlice = findOrCreateSlice(parentId, parentTitle, parentColor, ggpSlice.children);
                        PieSlice catSlice = findOrCreateSlice(categoryId, categoryTitle, categoryColor, gpSlice.children);
                        ggpSlice.total += sumOrCt;
                        gpSlice.total += sumOrCt;
                        catSlice.total += sumOrCt;
                        catSlice.children.add(leaf);
                    } else {
                        // no ancestors
                        rootSlices.add(leaf);
                    }
                }

                // If there is a single root slice, auto-drill into it
                if (rootSlices.size() == 1 && rootSlices.get(0).children.size() > 1) {
                    // Auto-drill needs one root with more than one child; a single root with one
                    // child stays at root level. Setting drilledSlice makes getSliceAt index into
                    // that root's children.
                    drilledSlice = rootSlices.get(0);
                    fillEntries(drilledSlice.children);
                    view.findViewById(R.id.drill_up).setVisibility(View.VISIBLE);
                } else {
                    fillEntries(rootSlices);
                }
                // updateChart must run after fillEntries, because it reads the lists fillEntries
                // just rebuilt.
                updateChart(chart);
                // The inflated view becomes the card's only row.
                holders.add(new DashboardCard.CardRow(view));

                // The currency text after the total is the account key, unless the K69 filter is
                // set. In that case the K70 text is used.
                String curText = BaseFragment.getAccountKey(host.getMainActivity());
                if (prefFilter != null && prefFilter > 0) {
                    curText = (String)filters.get("K70");
                }

                // A total of zero or less adds no total item.
                if (total > 0) {
                    int color;
                    String colorHexSt;
                    // The five income report types get the income theme color; every other type
                    // gets the expense color. buildReportQuery uses the same split for direction
                    // codes.
                    if (ReportType.INCOME_BY_CATEGORY.getKey().equals(reportTypeKey)
                            || ReportType.INCOME_BY_PARTY.getKey().equals(reportTypeKey)
                            || ReportType.INCOME_BY_ACCOUNT.getKey().equals(reportTypeKey)
                            || ReportType.INCOME_BY_PERSON.getKey().equals(reportTypeKey)
                            || ReportType.INCOME_BY_PROJECT.getKey().equals(reportTypeKey)) {
                        color = AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyIncomeColor);
                        colorHexSt = ColorPickerBox.toHex(color);
                    } else {
                        color = AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyExpenseColor);
                        colorHexSt = ColorPickerBox.toHex(color);
                    }

                    // The total is converted from cents, formatted, followed by the currency text,
                    // and wrapped in colored HTML that fromHtml turns into styled text.
                    String totalAsText = AppUtils.colorizeHtml(colorHexSt, MoneyFormat.formatMoneyAmount(MoneyFormat.fromCents(total)) + " " + curText);
                    DashboardCard.CardItem item = new DashboardCard.CardItem();
                    item.text = host.getString(R.string.total_lbl);
                    item.value = AppUtils.fromHtml(totalAsText);
                    items.add(item);
                }
            }
        } catch (Exception e) {
            // Any failure from the preferences, the SQL or the cursor goes to reportError, and
            // state built so far stays as it is.
            reportError(e);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Linear search by id within one list. It returns the existing slice, or appends a new one
     * with the given label and color. An existing slice keeps its label and color, so the first
     * row seen sets them.
     */
    private PieSlice findOrCreateSlice(long id, String label, String color, ArrayList<PieSlice> parentList) {
        PieSlice slice = null;
        for (PieSlice s : parentList) {
            if (id == s.id) { slice = s; break; }
        }
        if (slice == null) {
            slice = new PieSlice(id, label, color);
            parentList.add(slice);
        }
        return slice;
    }

    /**
     * Builds a grouping query over T23. Each transaction is joined to its grouped entity b, then
     * through C19 links to up to three ancestors k, l and m in the same table. Amounts are summed
     * per entity and ancestor chain. Every value is written into the SQL text, so the caller
     * passes no bind arguments.
     */
    private String buildReportQuery(long fromDate, long toDate, String reportTypeKey) {
        ReportType reportType = ReportType.fromKey(reportTypeKey);

        // a.* sits next to aggregates; SQLite allows this and returns those columns from one row
        // of each group.
        StringBuilder query = new StringBuilder("SELECT a.* ");

        // Columns of the grouped entity
        query.append(",b.").append("C8").append(" AS ").append("C27");
        query.append(",b.").append("id").append(" AS ").append("C26");
        query.append(",b.").append("C7").append(" AS ").append("C7");
        // Both amount columns are summed. refresh picks one of them per row, depending on the K69
        // filter.
        query.append(",SUM(").append("L18").append(") AS  ").append("L18");
        query.append(",SUM(").append("L10").append(") AS  ").append("L10");

        // Columns of the ancestors: k = direct parent, l = its parent, m = top level
        query.append(",k.").append("C8").append(" AS ").append("C28");
        query.append(",l.").append("C8").append(" AS ").append("C29");
        query.append(",m.").append("C8").append(" AS ").append("C30");

        query.append(",k.").append("C7").append(" AS ").append("C31");
        query.append(",l.").append("C7").append(" AS ").append("C32");
        query.append(",m.").append("C7").append(" AS ").append("C33");

        query.append(",k.").append("id").append(" AS ").append("C34");
        query.append(",l.").append("id").append(" AS ").append("C35");
        query.append(",m.").append("id").append(" AS ").append("C36");
        // The table and join column come from ReportType, so the same query shape serves each
        // report type.
        query.append(" FROM ").append("T23").append(" a ");
        // JOIN 1: transaction -> grouped entity
        query.append(" LEFT JOIN ").append(reportType.getTableName()).append(" b ON a.").append(reportType.getJoinColumn()).append(" = b.").append("id");
        // JOIN 2: entity -> k (direct parent)
        query.append(" LEFT JOIN ").append(reportType.getTableName()).append(" k ON b.").append("C19").append(" = k.").append("id");
        // JOIN 3: k -> l
        query.append(" LEFT JOIN ").append(reportType.getTableName()).append(" l ON k.").append("C19").append(" = l.").append("id");
        // JOIN 4: l -> m
        query.append(" LEFT JOIN ").append(reportType.getTableName()).append(" m ON l.").append("C19").append(" = m.").append("id");

        // Both date bounds are inclusive, and both are written as quoted text.
        query.append(" WHERE a.").append("L4").append(" >= '").append(fromDate).append("'");
        query.append(" AND a.").append("L4").append(" <= '").append(toDate).append("' ");

        Map<String,?> filters = host.getMainActivity().getAllAppPrefs();
        // Each of the first four filters turns the chosen id into an id set via the host with
        // argument 3. idListToSql then writes that set as an IN list.
        Long prefFilter = (Long)filters.get("K79");

        if (prefFilter != null && prefFilter > 0) {
            android.support.v4.util.ArraySet<Long> subIds = host.loadPersonIds(prefFilter, 3);
            String subIdsStr = host.idListToSql(subIds);
            query.append(" AND a.").append("L71").append(" IN ").append(subIdsStr).append(" ");
        }
        prefFilter = (Long)filters.get("K77");
        if (prefFilter != null && prefFilter > 0) {
            android.support.v4.util.ArraySet<Long> subIds = host.loadPartyIds(prefFilter, 3);
            String subIdsStr = host.idListToSql(subIds);
            query.append(" AND a.").append("C83").append(" IN ").append(subIdsStr).append(" ");
        }
        prefFilter = (Long)filters.get("K71");
        if (prefFilter != null && prefFilter > 0) {
            android.support.v4.util.ArraySet<Long> subIds = host.loadAccountIds(prefFilter, 3);
            String subIdsStr = host.idListToSql(subIds);
            query.append(" AND a.").append("C75").append(" IN ").append(subIdsStr).append(" ");
        }
        prefFilter = (Long)filters.get("K73");
        if (prefFilter != null && prefFilter > 0) {
            android.support.v4.util.ArraySet<Long> subIds = host.loadCategoryIds(prefFilter, 3);
            String subIdsStr = host.idListToSql(subIds);
            query.append(" AND a.").append("C26").append(" IN ").append(subIdsStr).append(" ");
        }
        // K69 and K75 match a single column exactly rather than an id set.
        prefFilter = (Long)filters.get("K69");
        if (prefFilter != null && prefFilter > 0) {
            query.append(" AND a.").append("C46").append(" = '").append(prefFilter).append("' ");
        }
        prefFilter = (Long)filters.get("K75");
        if (prefFilter != null && prefFilter > 0) {
            query.append(" AND a.").append("C42").append(" = '").append(prefFilter).append("' ");
        }

        // Direction codes limit rows to incoming types for the five income reports and to outgoing
        // types otherwise. With isGroupByParent false, the non-debt code lists are used.
        query.append(" AND a.").append("C74").append(" IN (");
        if (ReportType.INCOME_BY_CATEGORY.getKey().equals(reportTypeKey)
                || ReportType.INCOME_BY_PARTY.getKey().equals(reportTypeKey)
                || ReportType.INCOME_BY_ACCOUNT.getKey().equals(reportTypeKey)
                || ReportType.INCOME_BY_PERSON.getKey().equals(reportTypeKey) || ReportType.INCOME_BY_PROJECT.getKey().equals(reportTypeKey)) {
            if (isGroupByParent()) {
                query.append(TransactionDirection.getIncomingSqlCodes());
            } else {
                query.append(TransactionDirection.getIncomingNonDebtSqlCodes());
            }
        } else {
            if (isGroupByParent()) {
                query.append(TransactionDirection.getOutgoingSqlCodes());
            } else {
                query.append(TransactionDirection.getOutgoingNonDebtSqlCodes());
            }
        }
        query.append(") ");

        // Group by the ancestors and the entity itself to keep the hierarchy
        query.append(" GROUP BY ").append("C30").append(", ").append("C33").append(", ").append("C36").append(", ");
        // Grouping by every ancestor column and by the entity yields one row per entity with its
        // ancestor chain. refresh turns each such row into one leaf.
        query.append("C29").append(", ").append("C32").append(", ").append("C35").append(", ");
        query.append("C28").append(", ").append("C31").append(", ").append("C34").append(", ");
        query.append("C27").append(", b.").append("id").append(", b.").append("C7");

        return query.toString();

    }

    @Override
    public void buildMenu(Menu menu) {
        // Each submenu offers every option except the one currently selected, so picking an item
        // always changes the setting.
        if (isLegendHidden()) {
            menu.add(Menu.NONE, R.id.dash_card_pie_chart_hide_legend, Menu.NONE, host.getString(R.string.popup_pie_show_legend));
        } else {
            menu.add(Menu.NONE, R.id.dash_card_pie_chart_hide_legend, Menu.NONE, host.getString(R.string.popup_pie_hide_legend));
        }
        menu.add(Menu.NONE, R.id.dash_card_filter, Menu.NONE, host.getString(R.string.popup_filter));

        SubMenu periodSubMenu = menu.addSubMenu(host.getString(R.string.popup_period));
        String dateType = BaseActivity.getDefaultPrefs().getString("I36", DateBehavior.CURRENT_MONTH.getKey());
        if (!DateBehavior.CURRENT_MONTH.getKey().equals(dateType)) {
            periodSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_cur_month, Menu.NONE, host.getString(R.string.popup_pie_cur_month));
        }
        if (!DateBehavior.PREVIOUS_MONTH.getKey().equals(dateType)) {
            periodSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_prev_month, Menu.NONE, host.getString(R.string.popup_pie_prev_month));
        }
        // CURRENT_WEEK has no branch of its own in refresh. Its range comes from the final else
        // there.
        if (!DateBehavior.CURRENT_WEEK.getKey().equals(dateType)) {
            periodSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_cur_week, Menu.NONE, host.getString(R.string.popup_pie_cur_week));
        }
        if (!DateBehavior.PREVIOUS_WEEK.getKey().equals(dateType)) {
            periodSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_prev_week, Menu.NONE, host.getString(R.string.popup_pie_prev_week));
        }
        if (!DateBehavior.CURRENT_YEAR.getKey().equals(dateType)) {
            periodSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_cur_year, Menu.NONE, host.getString(R.string.popup_pie_cur_year));
        }
        if (!DateBehavior.LAST_3_YEARS.getKey().equals(dateType)) {
            periodSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_last_3_years, Menu.NONE, host.getString(R.string.popup_pie_last_3_years));
        }

        SubMenu groupingSubMenu = menu.addSubMenu(host.getString(R.string.popup_grouping));
        String reportTypeKey = BaseActivity.getDefaultPrefs().getString("I37", ReportType.EXPENSE_BY_CATEGORY.getKey());
        if (!ReportType.EXPENSE_BY_CATEGORY.getKey().equals(reportTypeKey)) {
            groupingSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_exp_category, Menu.NONE, host.getString(ReportType.EXPENSE_BY_CATEGORY.getTitleResId()));
        }
        if (!ReportType.EXPENSE_BY_ACCOUNT.getKey().equals(reportTypeKey)) {
            groupingSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_exp_account, Menu.NONE, host.getString(ReportType.EXPENSE_BY_ACCOUNT.getTitleResId()));
        }
        if (!ReportType.EXPENSE_BY_PARTY.getKey().equals(reportTypeKey)) {
            groupingSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_exp_party, Menu.NONE, host.getString(ReportType.EXPENSE_BY_PARTY.getTitleResId()));
        }
        if (!ReportType.EXPENSE_BY_PROJECT.getKey().equals(reportTypeKey)) {
            groupingSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_exp_project, Menu.NONE, host.getString(ReportType.EXPENSE_BY_PROJECT.getTitleResId()));
        }
        // Person groupings appear only while B42 is true, which is also its default.
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", true) && !ReportType.EXPENSE_BY_PERSON.getKey().equals(reportTypeKey)) {
            groupingSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_exp_person, Menu.NONE, host.getString(ReportType.EXPENSE_BY_PERSON.getTitleResId()));
        }

        if (!ReportType.INCOME_BY_CATEGORY.getKey().equals(reportTypeKey)) {
            groupingSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_inc_category, Menu.NONE, host.getString(ReportType.INCOME_BY_CATEGORY.getTitleResId()));
        }
        if (!ReportType.INCOME_BY_ACCOUNT.getKey().equals(reportTypeKey)) {
            groupingSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_inc_account, Menu.NONE, host.getString(ReportType.INCOME_BY_ACCOUNT.getTitleResId()));
        }
        if (!ReportType.INCOME_BY_PARTY.getKey().equals(reportTypeKey)) {
            groupingSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_inc_party, Menu.NONE, host.getString(ReportType.INCOME_BY_PARTY.getTitleResId()));
        }
        if (!ReportType.INCOME_BY_PROJECT.getKey().equals(reportTypeKey)) {
            groupingSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_inc_project, Menu.NONE, host.getString(ReportType.INCOME_BY_PROJECT.getTitleResId()));
        }
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", true) && !ReportType.INCOME_BY_PERSON.getKey().equals(reportTypeKey)) {
            groupingSubMenu.add(Menu.NONE, R.id.dash_card_pie_chart_inc_person, Menu.NONE, host.getString(ReportType.INCOME_BY_PERSON.getTitleResId()));
        }
    }

    @Override
    public String getCardId() {
        // The card id is the fixed static key, so it can be read without an instance.
        return getCardKey();
    }

    public static String getCardKey() {
        return "G22";
    }

    @Override
    public boolean isFinanceCard() {
        return true;
    }

    /**
     * Moves one level up. The tree is searched from the root for drilledSlice's id to find its
     * parent, then that parent's children, or the roots, are shown again. The search reaches four
     * levels deep and matches by id only.
     */
    public void bindDrillUpButton(final View view) {
        view.findViewById(R.id.drill_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.performHaptic(v);
                // At root level the search is skipped and the root list is simply redrawn.
                if (drilledSlice != null) {
                    // Try to find the correct parent (one level up in the tree)
                    boolean done = false;
                    for (PieSlice level1 : rootSlices) {
                        if (done) {
                            break;
                        }
                        // A root match clears drilledSlice, and this break leaves the outer loop
                        // at once.
                        if (level1.id == drilledSlice.id) {
                            // drilledSlice is a root slice -> go back to root
                            drilledSlice = null;
                            break;
                        }
                        // done carries a match out of the nested loops, because each break leaves
                        // only its own loop.
                        for (PieSlice level2 : level1.children) {
                            if (done) {
                                break;
                            }
                            if (level2.id == drilledSlice.id) {
                                // drilledSlice is a second-level child -> go to level1
                                drilledSlice = level1;
                                done = true;
                                break;
                            }
                            for (PieSlice level3 : level2.children) {
                                if (done) {
                                    break;
                                }
                                if (level3.id == drilledSlice.id) {
                                    // drilledSlice is a third-level child -> go to level2
                                    drilledSlice = level2;
                                    done = true;
                                    break;
                                }
                                for (PieSlice level4 : level3.children) {
                                    if (done) {
                                        break;
                                    }
                                    if (level4.id == drilledSlice.id) {
                                        // drilledSlice is a fourth-level child -> go to level3
                                        drilledSlice = level3;
                                        done = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Example: when drilled into category 5 under root 2, the search finds 5 among 2's
                // children, sets drilledSlice to 2, and the chart shows 2's children again.
                fillEntries(drilledSlice == null ? rootSlices : drilledSlice.children);
                // The button's grandparent is cast to RelativeLayout to reach the chart and both
                // buttons, so this layout nesting is a precondition.
                PieChart chart = (PieChart)((RelativeLayout)v.getParent().getParent()).findViewById(R.id.chart);
                updateChart(chart);
                chart.invalidate();
                // The highlight, the center text and selectedIndex are cleared, because the old
                // index referred to the level that was left.
                chart.highlightValue(null);
                chart.setCenterText("");
                ((RelativeLayout)v.getParent().getParent()).findViewById(R.id.drill_up).setVisibility(drilledSlice == null ? View.GONE : View.VISIBLE);
                ((RelativeLayout)v.getParent().getParent()).findViewById(R.id.drill_down).setVisibility(View.GONE);
                selectedIndex = -1;
            }
        });
    }

    /**
     * Node of the drill-down tree. total is in cents and covers every leaf below the node, and
     * color is a string that AppUtils.parseColor reads when the slice is drawn.
     */
    private static class PieSlice {
        public long id;
        public String label;
        public String color;
        public long total = 0;
        public ArrayList<PieSlice> children = new ArrayList<>();

        /**
         * total starts at 0 and children starts empty. refresh accumulates both.
         */
        public PieSlice(long id, String label, String color) {
            this.id = id;
            this.label = label;
            this.color = color;
        }
    }

    /**
     * Pushes the current lists into the chart. An empty level clears the chart, so it shows the
     * no-data text set in refresh. The drill handlers call invalidate afterwards to redraw a chart
     * already on screen.
     */
    public void updateChart(PieChart chart) {
        // The legend uses the custom entries from fillEntries, so it shows their shortened labels
        // rather than the full entry labels.
        chart.getLegend().setCustom(legendEntries);
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        data.setValueTextSize(valueTextSize);
        if (entries.size() == 0) {
            chart.clear();
        } else {
            chart.setData(data);
            data.setValueTextColor(textColor);

            if (chart.isUsePercentValuesEnabled()) {
                chart.getData().setValueFormatter(new PercentFormatter());
            } else {
                chart.getData().setValueFormatter(new DecimalValueFormatter());
            }
        }
    }

    /**
     * Rebuilds colors, entries and legendEntries from one list of slices, keeping its order.
     * Amounts go from cents to a float value, so 1250 cents becomes 12.5.
     */
    public void fillEntries(ArrayList<PieSlice> src) {
        colors.clear();
        entries.clear();
        legendEntries.clear();

        for (PieSlice slice : src) {
            int color = AppUtils.parseColor(slice.color);
            colors.add(color);
            BigDecimal sum = MoneyFormat.fromCents(slice.total);
            float pieValue = sum.floatValue();
            entries.add(new PieEntry(pieValue, slice.label));
            String legendLabel = slice.label;
            // Labels longer than 10 characters keep only their first 9 in the legend. An
            // 11-character label shows 9, while the entry label keeps the full text for the center
            // text.
            if (slice.label.length() > 10) {
                legendLabel = slice.label.substring(0,9);
            }
            legendEntries.add(new LegendEntry(legendLabel, Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, color));
        }
    }

    @Override
    public boolean onMenuItemSelected(int id) {
        // Period and grouping items store the new key and ask the host to mark the card changed.
        // Nothing is redrawn here.
        if (id == R.id.dash_card_pie_chart_cur_month) {
            BaseActivity.getDefaultPrefs().edit().putString("I36", DateBehavior.CURRENT_MONTH.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_prev_month) {
            BaseActivity.getDefaultPrefs().edit().putString("I36", DateBehavior.PREVIOUS_MONTH.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_cur_week) {
            BaseActivity.getDefaultPrefs().edit().putString("I36", DateBehavior.CURRENT_WEEK.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_prev_week) {
            BaseActivity.getDefaultPrefs().edit().putString("I36", DateBehavior.PREVIOUS_WEEK.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_cur_year) {
            BaseActivity.getDefaultPrefs().edit().putString("I36", DateBehavior.CURRENT_YEAR.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_last_3_years) {
            BaseActivity.getDefaultPrefs().edit().putString("I36", DateBehavior.LAST_3_YEARS.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_exp_category) {
            BaseActivity.getDefaultPrefs().edit().putString("I37", ReportType.EXPENSE_BY_CATEGORY.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_exp_account) {
            BaseActivity.getDefaultPrefs().edit().putString("I37", ReportType.EXPENSE_BY_ACCOUNT.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_exp_party) {
            BaseActivity.getDefaultPrefs().edit().putString("I37", ReportType.EXPENSE_BY_PARTY.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_exp_project) {
            BaseActivity.getDefaultPrefs().edit().putString("I37", ReportType.EXPENSE_BY_PROJECT.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_exp_person) {
            BaseActivity.getDefaultPrefs().edit().putString("I37", ReportType.EXPENSE_BY_PERSON.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_inc_category) {
            BaseActivity.getDefaultPrefs().edit().putString("I37", ReportType.INCOME_BY_CATEGORY.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_inc_account) {
            BaseActivity.getDefaultPrefs().edit().putString("I37", ReportType.INCOME_BY_ACCOUNT.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_inc_party) {
            BaseActivity.getDefaultPrefs().edit().putString("I37", ReportType.INCOME_BY_PARTY.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_inc_project) {
            BaseActivity.getDefaultPrefs().edit().putString("I37", ReportType.INCOME_BY_PROJECT.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_pie_chart_inc_person) {
            BaseActivity.getDefaultPrefs().edit().putString("I37", ReportType.INCOME_BY_PERSON.getKey()).apply();
            host.markChanged(this);
            return true;
        } else if (id == R.id.dash_card_filter) {
            // The filter dialog receives this card and is shown through the activity's support
            // fragment manager.
            MoneyFlowFilterDialog dialog = MoneyFlowFilterDialog.newInstance(this);
            dialog.show(host.getMainActivity().getSupportFragmentManager(), MoneyFlowFilterDialog.class.getName());
            return true;
        } else if (id == R.id.dash_card_pie_chart_hide_legend) {
            // The cached field is flipped before it is saved, so isLegendHidden returns the new
            // value at once without rereading preferences.
            boolean hidden = isLegendHidden();
            legendHidden = !hidden;
            BaseActivity.getDefaultPrefs().edit().putBoolean("I56", legendHidden).apply();
            host.markChanged(this);
            return true;
        }

        // Ids not handled here return false.
        return false;
    }

    /**
     * Maps a chart index to the slice on screen. The index must lie within the displayed list, or
     * get throws IndexOutOfBoundsException.
     */
    public PieSlice getSliceAt(int index) {
        if (drilledSlice == null) {
            return rootSlices.get(index);
        } else {
            return drilledSlice.children.get(index);
        }
    }

    /**
     * Opens the selected slice's children. It does nothing until a sector is selected, and the
     * listener shows the button only for slices with children.
     */
    public void bindDrillDownButton(View view) {
        view.findViewById(R.id.drill_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.performHaptic(v);
                if (selectedIndex > -1) {
                    PieChart chart = (PieChart)((RelativeLayout)v.getParent().getParent()).findViewById(R.id.chart);
                    ((RelativeLayout)v.getParent().getParent()).findViewById(R.id.drill_up).setVisibility(View.VISIBLE);
                    ((RelativeLayout)v.getParent().getParent()).findViewById(R.id.drill_down).setVisibility(View.GONE);
                    // selectedIndex indexes the level on screen, so it is applied to the roots or
                    // to the current drilled slice's children.
                    if (drilledSlice == null) {
                        drilledSlice = rootSlices.get(selectedIndex);
                    } else {
                        drilledSlice = drilledSlice.children.get(selectedIndex);
                    }
                    fillEntries(drilledSlice.children);
                    updateChart(chart);
                    chart.invalidate();
                    chart.highlightValue(null);
                    // The new level has no highlight yet, so the index goes back to -1.
                    selectedIndex = -1;
                }
            }
        });
    }
}
