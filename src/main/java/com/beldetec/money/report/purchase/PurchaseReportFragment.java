/*
 * Builds a purchase report for a date range. It shows a goods-by-period table and a line chart,
 * split across two swipeable pages. isTrashLearned drives each load: it turns the filters stored
 * in the argument Bundle into one SQL query and lays out the period columns for the chosen
 * grouping. It then folds each result row into a tree of ReportGroup nodes holding per-period
 * amounts in cents, fills the chart, and calls rebuildTables to redraw the four-part scrolling
 * table. The tree, period lists and totals are fields rebuilt from scratch on every load. The
 * chart and tables are only wired up once setPanelView has received both page views.
 */
package com.beldetec.money.report.purchase;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.graphics.ColorUtils;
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
import com.beldetec.money.catalog.goods.GoodsEditFragment;
import com.beldetec.money.purchase.PurchaseListFragment;
import com.beldetec.money.report.AbstractReportFragment;
import com.beldetec.money.report.BudgetItem;
import com.beldetec.money.report.DateBehavior;
import com.beldetec.money.report.PeriodType;
import com.beldetec.money.report.PositiveValueFormatter;
import com.beldetec.money.report.ReportGroup;
import com.beldetec.money.report.SavedReportKind;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.CellTextBuilder;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.util.SpacerBuilder;
import com.beldetec.money.widget.TabsAdapter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Long-press on a table cell opens the goods editor or the purchase list for that cell's period.
 * Tapping a chart point writes that point's group, period and amount into the details line.
 */
public class PurchaseReportFragment extends AbstractReportFragment implements View.OnClickListener, OnChartValueSelectedListener {

	/**
	 * Period keys in column order; the table header, the chart x positions and the index into
	 * every group's rows all follow this order.
	 */
	private final ArrayList<Long> periods = new ArrayList<Long>();
	/**
	 * Template with one zero-amount BudgetItem per period; every new group starts from its own
	 * list built from it.
	 */
	private final ArrayList<BudgetItem> periodValues = new ArrayList<BudgetItem>();
	
	/**
	 * Top level of the group tree; each node's children hold the next level down, at most four
	 * levels deep.
	 */
	private final ArrayList<ReportGroup> rootGroups = new ArrayList<ReportGroup>();	
	/**
	 * Flat list of start/end pairs, one pair per period: entry 2*i is the start of column i and
	 * entry 2*i+1 is its end.
	 */
	private final ArrayList<Long> periodRanges = new ArrayList<Long>();

	/**
	 * Sum of all amounts per period key, in cents, used for the bold totals row.
	 */
	private final LongSparseArray<Long> totalsByKey = new LongSparseArray<Long>();
	/**
	 * Deepest tree level seen in the loaded rows (1 to 4), used to pick row tint strengths.
	 */
	private int maxDepth = 0;
	
    private LineChart chart;
    
	private SimpleDateFormat monthFormat;
	private SimpleDateFormat monthYearFormat;
	private SimpleDateFormat yearFormat;
	private SimpleDateFormat dateFormat;
	
	private Boolean mondayFirst;
	private int textColor;
	
	private String unitLabel;
	private String currencySymbol;		
	private long defaultAccountId;	

	private TableLayout dataTable;
	private TableLayout fixedColumnTable;	
	private TableLayout headerTable;
	private TableLayout fixedHeaderTable;	
	
	private HorizontalScrollView dataScroll;
	private HorizontalScrollView headerScroll;	
	
    private View tableView;
    private View chartView;

	private ViewPager viewPager;
	private ArrayList<ImageView> dots;
	private final ArrayList<ActivityHost> tabFragments = new ArrayList<ActivityHost>();
	
	private PurchaseChartFragment tableFragment;
	private PurchaseTableFragment graphFragment;
	/**
	 * X-axis and selection labels, one per entry in periods and in the same order.
	 */
	private ArrayList<String> labels = new ArrayList<>();

	private String selectedTag = null;
	private boolean firstLoad = true;
	
	public PurchaseReportFragment() {		
		super();
		// An empty Bundle is set here so getArguments is never null when reloadData and the
		// loaders read or write filter keys.
		setArguments(new Bundle());
	}

	private long startOfNow() {
		// Start of the current month, used as the fallback range start.
		return AppUtils.startOfMonth(System.currentTimeMillis());
	}
	
	private long periodStart(long periodStartTime, String groupBy) {
		// Normalizes a timestamp to the key used for its column. Quarter, half-year and year snap
		// to the start of that span; every other grouping falls back to the start of the day, so
		// week and month keys rely on the value already being at the start of its bucket.
		if (PeriodType.QUARTER.getKey().equals(groupBy)) {
			return AppUtils.startOfQuarter(periodStartTime);
		} else if (PeriodType.HALF_YEAR.getKey().equals(groupBy)) {
			return AppUtils.startOfHalfYear(periodStartTime);
		} else if (PeriodType.YEAR.getKey().equals(groupBy)) {
			return AppUtils.startOfYear(periodStartTime);
		} else {
			return AppUtils.startOfDay(periodStartTime);
		}
	}
	
	/**
	 * Looks up a group by id among one sibling list with a linear scan. A repeated id merges into
	 * the existing node rather than adding a second one.
	 */
	private ReportGroup findOrCreateGroup(long groupId, String groupName, String groupColor, ArrayList<ReportGroup> children) {
		ReportGroup found = null;
		
		for (ReportGroup child : children) {
			if (groupId == child.id) {
				found = child;
				
				break;
			}
		}
		
		if (found == null) {
			// A new node gets its own list of new BudgetItem instances built from the period
			// template, so amounts added to one group do not land in another.
			found = new ReportGroup(groupId, groupName, groupColor, copyTotals(periodValues));
			children.add(found);
		}
		
		return found;
	}
	
	private String buildQuery(long periodStart, long periodEnd, long projectId, long categoryId, String groupBy, long[] goodsIds, long accountId) {
		// The date modifier for the grouping gets its %1 placeholder replaced with 0 or 1
		// depending on whether weeks start on Monday, so week buckets line up with the week start
		// used for the columns.
		String weekDay = PeriodType.fromKey(groupBy).getDateModifier();
		weekDay = weekDay.replace("%1", (mondayFirst ? "0" : "1"));
		
		StringBuilder builder = new StringBuilder("SELECT a.* ");

		builder.append(",b.").append("C8").append(" AS ").append("C66");
				
		builder.append(",y." + "C46");
		// Buckets each purchase by its date: the millisecond date is divided to seconds, shifted
		// to local time, moved by the grouping modifier, and turned back into milliseconds as L5.
		builder.append(", strftime('%s', date(y." + "C96" + "/1000, 'unixepoch', 'localtime',").append(weekDay).append(")) * 1000 AS ").append("L5");
	
		builder.append(",b." + "C7" + " AS " + "C7");
		// Amounts are summed from text: spaces are removed and commas become dots first, so a
		// stored value like "1 234,50" adds as 1234.50.
		builder.append(",SUM(REPLACE(REPLACE(" + "C21" + ", ' ', ''), ',', '.')) AS  " + "L10");			
			
		// In smart-grid mode the names, colours and ids of up to three ancestor goods groups are
		// selected, aliased by level so the row loop can read each level separately.
		if (isSmartGridEnabled()) {
			builder.append(",k." + "C8" + " AS " + "C55");
			builder.append(",l." + "C8" + " AS " + "C56");
			builder.append(",m." + "C8" + " AS " + "C57");
			
			builder.append(",k." + "C7" + " AS " + "C58");
			builder.append(",l." + "C7" + " AS " + "C59");
			builder.append(",m." + "C7" + " AS " + "C60");
			
			builder.append(",k." + "id" + " AS " + "C61");
			builder.append(",l." + "id" + " AS " + "C62");
			builder.append(",m." + "id" + " AS " + "C63");
		}
		
		builder.append(" FROM ");
		builder.append("T11").append(" a ");
		
		builder.append(" LEFT JOIN ");
		builder.append("T10").append(" y ON a.").append("C1").append(" = y.").append("id");		
		
		builder.append(" LEFT JOIN ");
		builder.append("T7").append(" b ON a.").append("C53").append(" = b.").append("id");		
		
		// Up to three levels of parent goods groups
		if (isSmartGridEnabled()) {
			// k is the direct parent of the goods row b, l is the parent of k, and m is the parent
			// of l; LEFT JOIN keeps goods that have fewer ancestors, with nulls in the missing
			// levels.
			builder.append(" LEFT JOIN ");
			builder.append("T7").append(" k ON b.").append("C19").append(" = k.").append("id");
			
			builder.append(" LEFT JOIN ");
			builder.append("T7").append(" l ON k.").append("C19").append(" = l.").append("id");
			
			builder.append(" LEFT JOIN ");
			builder.append("T7").append(" m ON l.").append("C19").append(" = m.").append("id");
		}
		
		// Both range bounds are inclusive and are compared as quoted literals.
		builder.append(" WHERE y.").append("C96").append(" >= '").append(periodStart);
		builder.append("' AND y.").append("C96").append(" <= '").append(periodEnd).append("' ");

		// Zero or a negative id means no filter for account, project and category alike.
		if (accountId > 0L) {
			builder.append(" AND y.").append("C46").append(" = '").append(accountId).append("' ");
		}
		
		if (projectId > 0L) {
			builder.append(" AND y.").append("C75").append(" = '").append(projectId).append("' ");
		}
		
		if (categoryId > 0L) {
			// The category filter is widened to the id list that loadProjectIds returns for the
			// category.
			String categoryIdsStr = idListToSql(loadProjectIds(categoryId, 3));
			
			// The category filter is widened to the id list that loadProjectIds returns for the
			// category.
			builder.append(" AND y.").append("C42").append(" IN ").append(categoryIdsStr).append(" ");
		}
		
		// Goods
		if ((goodsIds != null) && (goodsIds.length > 0)) {
			if (isSmartGridEnabled()) {
				// A goods id filter matches the goods itself or any of its three ancestors, so
				// picking a group also picks the goods beneath it up to three levels down.
				builder.append(" AND ((b.").append("id").append(" IN (").append(joinIds(goodsIds)).append(")) ");
			
				builder.append(" OR (k.").append("id").append(" IN (").append(joinIds(goodsIds)).append(")) ");
				builder.append(" OR (l.").append("id").append(" IN (").append(joinIds(goodsIds)).append(")) ");
				builder.append(" OR (m.").append("id").append(" IN (").append(joinIds(goodsIds)).append(")) ");
				
				builder.append(") ");
			} else {
				builder.append(" AND a.").append("C53").append(" IN (").append(joinIds(goodsIds)).append(") ");
			}
		}
			
		// This condition is added to every query, whatever the filters.
		builder.append(" AND y.").append("L22").append(" = '1' ");
		
		// Grouping
		builder.append(" GROUP BY ");

		// Ancestor columns lead the grouping in smart-grid mode, so the same goods under different
		// ancestors would yield separate rows.
		if (isSmartGridEnabled()) {
			builder.append("C57").append(", ");
			builder.append("C60").append(", ");
			builder.append("C63").append(", ");
			
			builder.append("C56").append(", ");
			builder.append("C59").append(", ");
			builder.append("C62").append(", ");
			
			builder.append("C55").append(", ");
			builder.append("C58").append(", ");
			builder.append("C61").append(", ");
		}
		
		builder.append("C66").append(", ");
		builder.append("a." + "C53").append(", ");
		// Grouping by account keeps each account's purchases in their own row, which lets the
		// loader convert each row with that account's exchange rate.
		builder.append("y." + "C46").append(",");
		builder.append("L5").append(", ");
		builder.append("b." + "C7");		
		
		
		return builder.toString();
	}

	/**
	 * Returns a new list holding a new BudgetItem built from each template entry, in the same
	 * order, so indexes still match periods and periodRanges.
	 */
	public static ArrayList<BudgetItem> copyTotals(ArrayList<BudgetItem> periodValues) {
		ArrayList<BudgetItem> clone = new ArrayList<BudgetItem>(periodValues.size());

		for (BudgetItem it : periodValues) {
			clone.add(new BudgetItem(it));
		}
		
		return clone;
	}
	
	/**
	 * Opens the purchase list for one goods and date span, packing the active filters into
	 * MoneyRecord fields. The start and end go into targetId and position; category, project and
	 * account id/name pairs go into time/type, count/uuid and purseId/payee. Each pair is only set
	 * when its id is positive.
	 */
	private void openPurchases(long goodsId, String goodsName, long startDate, long endDate) {
		Bundle args = getArguments();
		
		long categoryId = args.getLong("B10", 0L);
		long projectId = args.getLong("B14", 0L);
		long accountId = args.getLong("B8", 0L);
		
		MoneyRecord rec = new MoneyRecord();
		
		rec.targetId = startDate;
		rec.position = endDate;

		if (categoryId > 0L) {
			rec.time = categoryId;
			rec.type = args.getString("B11");
		}
		
		if (projectId > 0L) {
			rec.count = projectId;
			rec.uuid = args.getString("B15");
		}
		
		if (accountId > 0L) {
			rec.purseId = accountId;
			rec.payee = args.getString("B9");
		}
		
		if (goodsId > 0L) {
			rec.goodsId = goodsId;
			rec.goodsName = goodsName;
		}
		
		getMainActivity().openFragment(PurchaseListFragment.class, true, rec);
	}

	/**
	 * Adds the amount to the group row whose period equals periodStart and stops at the first
	 * match. If no row has that period, the group is left unchanged.
	 */
	private void addAmount(ReportGroup group, long periodStart, long amount) {
		for (BudgetItem bi : group.rows) {
			if (periodStart == bi.period) {
				if (bi.amount == null) {
					bi.amount = amount;
				} else {
					bi.amount += amount;
				}
				
				break;
			}
		}

	}
	
	/**
	 * Adds one group as a pair of aligned rows: a name row in the fixed column and an amounts row
	 * in the scrolling data table. Both are followed by a separator row, so the two tables always
	 * have the same row count and rows line up. A colour of 0 leaves the default background.
	 */
	private void addGroupRows(final String prefix, CellTextBuilder ctb, final ReportGroup group, int color) {
		TableRow tr1 = new TableRow(getMainActivity());
		tr1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		String goodsName = group.name;
		
		if (goodsName != null) {
			// Names longer than 30 characters are cut to 27 plus "...", so a 35-character name
			// shows as exactly 30 characters.
			if (goodsName.length() > 30) {
				goodsName = goodsName.substring(0, 27) + "...";
			}
		}

		tr1.addView(ctb
				.createTextView()
				.setWeight(0.3f)
				.setText(prefix + goodsName)
				.setPadding(4, 8, 4, 8)
				.applyTextSize()
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {						
						// A long press on the name opens the goods editor with this group's id, at
						// every level of the tree.
						openEditor(group.id);

						return true;
					}

				})
				.getTextView()
				);
		
		if (color != 0) {
			tr1.setBackgroundColor(color);
		}
		
		fixedColumnTable.addView(tr1);
		
		// Amounts per period
		TableRow tr2 = new TableRow(getMainActivity());
		tr2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		long rowTotal = 0L;
		ArrayList<BudgetItem> budgetItems = group.rows;

		int i = 0;
		
		for (final BudgetItem bi : budgetItems) {
			if (bi.amount != null) {
				rowTotal += bi.amount;
			}
			
			// The loop index doubles as the column index, which selects this period's start and
			// end from periodRanges.
			final int index = i;
			
			tr2.addView(ctb
					.createTextView()
					.setWrapLayout()
					.setEndGravity()
					.setText((((bi.amount == null) || (bi.amount == 0)) ? "" : formatMoney(MoneyFormat.fromCents(bi.amount)))).applyTextSize()
					.setPadding(20, 8, 4, 8)
					.setOnLongClickListener(((bi.amount == null) || (bi.amount == 0)) ? null : new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {						
							openPurchases(group.id, group.name, periodRanges.get(index * 2), periodRanges.get(index * 2 + 1));

							return true;
						}

					})
					.getTextView()
					);

			i ++;
		}
		
		// The last cell is the row total: the sum of all non-null period amounts, left blank when
		// it is zero.
		tr2.addView(ctb
				.createTextView()
				.setWrapLayout()
				.setEndGravity()
				.setText((rowTotal == 0) ? "" : formatMoney(MoneyFormat.fromCents(rowTotal))).
				applyTextSize()
				.setPadding(20, 8, 4, 8)
				.getTextView()
				);
		
		if (color != 0) {
			tr2.setBackgroundColor(color);
		}
		
		dataTable.addView(tr2);
		
		// Separator
		TableRow tr3 = new TableRow(getMainActivity());
		tr3.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		tr3.addView(new SpacerBuilder(getMainActivity())
				.createView()
				.setLayoutSize(-1, 1, 1)
				.setBackgroundColor(Color.rgb(51, 51, 51))
				.getView()
				);
		
		fixedColumnTable.addView(tr3);
		
		TableRow tr4 = new TableRow(getMainActivity());
		tr4.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		// The separator in the data table spans every period column plus the total column.
		tr4.addView(new SpacerBuilder(getMainActivity())
				.createView()
				.setLayoutSize(-1, 1, (periods.size() + 1))
				.setBackgroundColor(Color.rgb(51, 51, 51))
				.getView()
				);
		
		dataTable.addView(tr4);
	}
	
	/**
	 * Clears and redraws all four tables from the current tree and period fields, so it must run
	 * after isTrashLearned has filled them. Table references are looked up lazily on the first
	 * call. Groups are sorted by name first, so the table and later chart passes see sorted
	 * siblings.
	 */
	private void rebuildTables(String groupBy, String graphGrpBy) {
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
		
		Comparator<ReportGroup> c = new Comparator<ReportGroup>() {
			
			@Override
			public int compare(ReportGroup lhs, ReportGroup rhs) {
				// Plain String ordering, so it is case sensitive.
				return lhs.name.compareTo(rhs.name);
			}
			
		};
		
		sortGroups(c);
		
		final CellTextBuilder ctb = new CellTextBuilder(getMainActivity());
		
		// Header
		TableRow mainHead = new TableRow(getMainActivity());
		mainHead.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		mainHead.addView(ctb
				.createTextView()
				.setWrapLayout()
				.setCenter()
				.setText(getString(R.string.goods))
				.setBold()
				.setPadding(4, 8, 4, 8)
				.applyTextSize()
				.getTextView()
				);
		
		fixedHeaderTable.addView(mainHead);
		
		mainHead = new TableRow(getMainActivity());
		mainHead.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		for (Long periodStart : periods) {
			mainHead.addView(ctb
					.createTextView()
					.setWrapLayout()
					.setCenter()
					.setText(formatPeriod(groupBy, periodStart))
					.setBold()
					.applyTextSize()
					.setPadding(20, 8, 4, 8)
					.getTextView()
					);
		}
		
		mainHead.addView(ctb
				.createTextView()
				.setWrapLayout()
				.setCenter()
				.setText(getString(R.string.total_txt))
				.setBold()
				.applyTextSize()
				.setPadding(20, 8, 4, 8)
				.getTextView()
				);
		
		headerTable.addView(mainHead);
		
		final TableRow tr1 = new TableRow(getMainActivity());
		tr1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		tr1.addView(new SpacerBuilder(getMainActivity())
			.createView()
			.setLayoutSize(-1, 2, 1)
			.setBackgroundColor(Color.rgb(51, 51, 51))
			.setPadding(0, 0, 0, 10)
			.getView()
		);
		
		fixedHeaderTable.addView(tr1);
		
		final TableRow tr2 = new TableRow(getMainActivity());
		tr2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		tr2.addView(new SpacerBuilder(getMainActivity())
				.createView()
				.setLayoutSize(-1, 2, (periods.size() + 1))
				.setBackgroundColor(Color.rgb(51, 51, 51))
				.setPadding(0, 0, 0, 10)
				.getView()
				);
		
		headerTable.addView(tr2);
		
		// Parent rows get a primary-colour tint over the background that fades toward the leaves.
		// With maxDepth 4 the levels blend at 0.12, 0.08 and 0.04 and goods rows stay plain. With
		// maxDepth 2, level one blends at 0.04 and level two is not tinted.
		int cr1 = (maxDepth > 1) ? ColorUtils.blendARGB(AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor), AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary), 0.04f * ((maxDepth - 1))) : 0;
		int cr2 = (maxDepth > 2) ? ColorUtils.blendARGB(AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor), AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary), 0.04f * ((maxDepth - 2))) : 0;
		int cr3 = (maxDepth > 3) ? ColorUtils.blendARGB(AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor), AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary), 0.04f) : 0;

		
		// Rows
		for (ReportGroup cat1 : rootGroups) {			
			addGroupRows("", ctb, cat1, cr1);
			
			for (ReportGroup cat2 : cat1.children) {				
				addGroupRows(" - ", ctb, cat2, cr2);
				
				for (ReportGroup cat3 : cat2.children) {			
					addGroupRows(" -- ", ctb, cat3, cr3);
					
					for (ReportGroup cat4 : cat3.children) {
						addGroupRows(" --- ", ctb, cat4, 0);
					}
				}
			}
		}
		
		TableRow tr3 = new TableRow(getMainActivity());
		tr3.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		tr3.addView(ctb.createTextView().setWrapLayout().setText(getString(R.string.total_txt)).setBold().setPadding(4, 8, 4, 8).applyTextSize().getTextView());
		
		fixedColumnTable.addView(tr3);
		
		// Totals per period
		TableRow tr4 = new TableRow(getMainActivity());
		tr4.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		long groupTotal = 0L;
		
		for (Long groupStart : periods) {
			long groupValue = 0L;
			
			// Periods with no purchases have no entry in totalsByKey and show as blank.
			if (totalsByKey.indexOfKey(groupStart) >= 0) {
				groupValue = totalsByKey.get(groupStart).longValue();
			}
			groupTotal += groupValue;
			tr4.addView(ctb
					.createTextView()
					.setWrapLayout()
					.setEndGravity()
					.setText(groupValue == 0 ? "" : formatMoney(MoneyFormat.fromCents(groupValue)))
					.applyTextSize()
					.setBold()
					.setPadding(20, 8, 4, 8)
					.getTextView()
					);
		}
		
		tr4.addView(ctb
				.createTextView()
				.setWrapLayout()
				.setEndGravity()
				.setText(groupTotal == 0 ? "" : formatMoney(MoneyFormat.fromCents(groupTotal)))
				.applyTextSize()
				.setBold()
				.setPadding(20, 8, 4, 8)
				.getTextView()
				);
		
		dataTable.addView(tr4);
		
		TableRow tr5 = new TableRow(getMainActivity());
		tr5.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		tr5.addView(new SpacerBuilder(getMainActivity())
				.createView()
				.setLayoutSize(-1, 1, 1)
				.setBackgroundColor(Color.rgb(51, 51, 51))
				.getView()
				);
		
		fixedColumnTable.addView(tr5);
		
		TableRow tr6 = new TableRow(getMainActivity());
		tr6.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		tr6.addView(new SpacerBuilder(getMainActivity())
				.createView()
				.setLayoutSize(-1, 1, (periods.size() + 1))
				.setBackgroundColor(Color.rgb(51, 51, 51))
				.getView()
				);
		
		dataTable.addView(tr6);
		
		// Align the fixed column width with its widest row
		fixedColumnTable.post(new Runnable() {
			
			@Override
			public void run() {
			    	TableRow firstRow =	(TableRow) fixedHeaderTable.getChildAt(0);
			
			    	int width = firstRow.getMeasuredWidth();

			    	for (int i = 0; i < fixedColumnTable.getChildCount(); i++) {
			    		if (width < fixedColumnTable.getChildAt(i).getMeasuredWidth()) {
			    			width = fixedColumnTable.getChildAt(i).getMeasuredWidth(); 
			    		}
			    	}
			    	
			    	firstRow.getChildAt(0).setLayoutParams(
			    			new TableRow.LayoutParams(
			    					width,
			    					firstRow.getMeasuredHeight()
			    					));
			    	
			    	for (int i = 0; i < fixedColumnTable.getChildCount(); i++) {
				    	firstRow = (TableRow) fixedColumnTable.getChildAt(i);
				    	
				    	firstRow.getChildAt(0).setLayoutParams(
				    			new TableRow.LayoutParams(
				    					width,
				    					fixedColumnTable.getChildAt(i).getMeasuredHeight()
				    					));
			    	}
			}
			
		});

		// Align header cell widths with data cell widths
		dataTable.post(new Runnable() {
			
			@Override
			public void run() {
				if (dataTable.getChildCount() > 0) {
				       	final	TableRow firstRow =	(TableRow) headerTable.getChildAt(0);
				    	TableRow firstRow2 = (TableRow) dataTable.getChildAt(0);
				    	
				    	for (int row = 0; row < firstRow2.getChildCount(); row++) {
				    		if (firstRow.getChildAt(row).getMeasuredWidth() < firstRow2.getChildAt(row).getMeasuredWidth()) {
				    			firstRow.getChildAt(row).setLayoutParams(
				    					new TableRow.LayoutParams(
				    							firstRow2.getChildAt(row).getMeasuredWidth(),
				    							firstRow.getChildAt(row).getMeasuredHeight()
				    							));
				    		} else {
				    			for (int row2 = 0; row2 < dataTable.getChildCount(); row2 += 2) {
						       		View v = ((TableRow) dataTable.getChildAt(row2)).getChildAt(row);
						    		
						    		v.setLayoutParams(
						    				new TableRow.LayoutParams(
						    						firstRow.getChildAt(row).getMeasuredWidth(),
						    						v.getMeasuredHeight()
						    						));
				    			}
				    		}
				    	}
				}
			}
			
		});
	}

	/**
	 * Sorts each sibling list bottom-up, then the root list, covering all four levels.
	 */
	private void sortGroups(Comparator<ReportGroup> c) {
		for (ReportGroup cat1 : rootGroups) {
			for (ReportGroup cat2 : cat1.children) {
				for (ReportGroup cat3 : cat2.children) {
					Collections.sort(cat3.children, c);
				}
				
				Collections.sort(cat2.children, c);
			}
			
			Collections.sort(cat1.children, c);
		}
		
		Collections.sort(rootGroups, c);
	}

	/**
	 * Month columns show the month name, quarter and half-year show month/year, year shows the
	 * year, and week or day columns use the day format built in onCreateView.
	 */
	private String formatPeriod(String groupBy, long periodStart) {
		if (PeriodType.MONTH.getKey().equals(groupBy)) {
			return monthFormat.format(new Date(periodStart));
		} else if (PeriodType.QUARTER.getKey().equals(groupBy) || PeriodType.HALF_YEAR.getKey().equals(groupBy)) {
			return monthYearFormat.format(new Date(periodStart));
		} else if (PeriodType.YEAR.getKey().equals(groupBy)) {
			return yearFormat.format(new Date(periodStart));
		} else {
			return dateFormat.format(new Date(periodStart));
		}
	}
	
	private void openEditor(long goodsId) {
		MoneyRecord rec = new MoneyRecord();
		rec.id = goodsId;

		getMainActivity().openFragment(GoodsEditFragment.class, true, rec);
	}
	
	@Override
	protected void openFilter() {
		PurchaseFilterDialog.newInstance(this).show(getMainActivity().getSupportFragmentManager(), PurchaseFilterDialog.class.getName());
	}
	
	@Override
	public SavedReportKind getReportType() {
		return SavedReportKind.PURCHASES;
	}
	
	/**
	 * Resets the argument filters to the defaults before a load. The default range runs from the
	 * start of the week containing the first of the current month to the end of today. Grouping is
	 * set to weekly after applySavedSelection, and only a saved report below changes it.
	 * mondayFirst must already be set, since it is used here.
	 */
	@Override
	protected void reloadData() {
		Bundle args = getArguments();
		
		args.putLong("B5", AppUtils.startOfWeek(startOfNow(), mondayFirst));
		args.putLong("B6", AppUtils.endOfDay(System.currentTimeMillis()));

		applySavedSelection(args);
		
		// Filter
		args.putString("B43", PeriodType.WEEK.getKey());

		long reportId = args.getLong("B39", 0L);

		// When a saved report id is present, its row supplies the range (resolved through
		// DateBehavior from C9 and the stored bounds), the grouping, and any goods, category,
		// account and project filters. A saved goods id becomes a one-element id array with its
		// matching name.
		if (reportId > 0) {
			Cursor cur = queryReports(reportId);

			if (cur != null) {
				cur.moveToFirst();
				
				args.putLong("B5", DateBehavior.resolveStart(cur.getString(cur.getColumnIndex("C9")), cur.getLong(cur.getColumnIndex("L5"))));
				args.putLong("B6", DateBehavior.resolveEnd(cur.getString(cur.getColumnIndex("C9")), cur.getLong(cur.getColumnIndex("L6"))));

				args.putString("B43", cur.getString(cur.getColumnIndex("L21")));
				
				long goodsId = cur.getLong(cur.getColumnIndex("C53"));

				if (goodsId > 0) {
					args.putLongArray("B44", new long[] {goodsId});
					args.putStringArray("B45", new String[] {cur.getString(cur.getColumnIndex("C66"))});
				}

				long categoryId = cur.getLong(cur.getColumnIndex("C42"));

				if (categoryId > 0) {
					args.putLong("B10", categoryId);
					args.putString("B11", cur.getString(cur.getColumnIndex("C45")));
				}

				long accountId = cur.getLong(cur.getColumnIndex("C46"));

				if (accountId > 0) {
					args.putLong("B8", accountId);
					args.putString("B9", cur.getString(cur.getColumnIndex("C47")));
				}

				long projectAccountId = cur.getLong(cur.getColumnIndex("C75"));

				if (projectAccountId > 0) {
					args.putLong("B14", projectAccountId);
					args.putString("B15", cur.getString(cur.getColumnIndex("C76")));
				}
				cur.close();
			}
		}
	}
	
	@Override
	public boolean needsReload() {
		return true;
	}
	
    /**
     * Runs only once both pages have handed over their views, since the tables, scroll views and
     * chart are found through this fragment's view. It links the two horizontal scroll views,
     * configures the chart, and then triggers the first load.
     */
    public void setupChart() {
    	if (tableView != null && chartView != null) {
    		dataTable = (TableLayout) getView().findViewById(R.id.table_data);
    		headerTable = (TableLayout) getView().findViewById(R.id.table_header);
    		fixedColumnTable = (TableLayout) getView().findViewById(R.id.fixed_column);
    		fixedHeaderTable = (TableLayout) getView().findViewById(R.id.fixed_header);
    		
    		dataScroll = (HorizontalScrollView) getView().findViewById(R.id.table_data_scroll);
    		headerScroll = (HorizontalScrollView) getView().findViewById(R.id.table_header_scroll);
    		headerScroll.setHorizontalScrollBarEnabled(false);
    		headerScroll.setVerticalScrollBarEnabled(false);
    		
    		// Each scroll view mirrors the other's position, so the header columns stay above the
    		// matching data columns whichever one the user drags.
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
	    	
	        chart = (LineChart) getView().findViewById(R.id.chart);
	        chart.setOnChartValueSelectedListener(this);
	        chart.setNoDataText("Empty data");
	        chart.setHighlightPerTapEnabled(true);
	
	    	// Description
	        chart.getDescription().setEnabled(false);
	        
	    	// Line style
	        chart.setTouchEnabled(true);
	        chart.setDragEnabled(true);
	        chart.setScaleEnabled(true);
	        chart.setDrawGridBackground(false);
	        chart.setPinchZoom(true);
	    	
	    	chart.animateX(1800);
	        
			// Labels
	        XAxis xAxis = chart.getXAxis();
	        xAxis.setTextSize(10f);
	        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
	        xAxis.setDrawGridLines(false);
	        xAxis.setDrawAxisLine(false);
	        xAxis.setTextColor(textColor);
	        // X values are period indexes, starting at column 0.
	        xAxis.setAxisMinimum(0f);
	        
	        YAxis leftAxis = chart.getAxisLeft();
	        leftAxis.setDrawGridLines(true);
	        leftAxis.setStartAtZero(false);
	        leftAxis.setTextColor(textColor);
	
	        YAxis rightAxis = chart.getAxisRight();
	        rightAxis.setDrawAxisLine(false);
	        rightAxis.setDrawGridLines(false);
	        rightAxis.setDrawLabels(false);
	        
	        // Legend
	        chart.getLegend().setTextColor(textColor);
	        chart.getLegend().setTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize));
	        
	        isTrashLearned();
    	}
    }
    
	@Override
	public void isTrashLearned() {
		// No chart yet means the panels are not ready; setupChart starts the load once they are.
		if (chart == null) {
			return;
		}
		
        // Amounts are shown in the default currency unless an account filter is set; then the
        // account's own label is used, or "ERR" if none was stored.
        unitLabel = currencySymbol;
		
		Bundle args = getArguments();
		
		long periodStart = args.getLong("B5", startOfNow());
		long periodEnd = args.getLong("B6", AppUtils.endOfDay(System.currentTimeMillis()));

		long projectId = args.getLong("B14", 0L);
		long categoryId = args.getLong("B10", 0L);
		long[] goodsIds = args.getLongArray("B44");
		String groupBy = args.getString("B43", PeriodType.WEEK.getKey());
		long accountId = args.getLong("B8", 0L);

		if (accountId > 0) {
			unitLabel = args.getString("B9", "ERR");
		}
		
		String query = buildQuery(periodStart, periodEnd, projectId, categoryId, groupBy, goodsIds, accountId);
		
		// The query has its values written into it, so no bind arguments are passed.
		Cursor cur = HandyApplication.getDatabase().getReadableDatabase().rawQuery(query, new String [] {});
		long monthStart = periodStart;
		long monthEnd = 0;
		
		// All per-load state is cleared before refilling, so repeated loads do not stack columns
		// or groups.
		periods.clear();
		periodValues.clear();
		rootGroups.clear();
		periodRanges.clear();
		totalsByKey.clear();
		labels.clear();

		// Builds one column per grouping span from the range start up to and including the span
		// that contains periodEnd. Each start is snapped to the span's beginning, its end
		// recorded, and the start advanced by one span. For example, monthly grouping from the
		// middle of month one to the end of month three gives three columns and six range entries.
		while (monthStart <= periodEnd) {
			if (PeriodType.MONTH.getKey().equals(groupBy)) {
				monthStart = AppUtils.startOfMonth(monthStart);
				monthEnd = AppUtils.endOfMonth(monthStart);
			} else if (PeriodType.WEEK.getKey().equals(groupBy)) {
				monthStart = AppUtils.startOfWeek(monthStart, mondayFirst);
				monthEnd = AppUtils.endOfDay(AppUtils.addDays(monthStart, 6));
			} else if (PeriodType.QUARTER.getKey().equals(groupBy)) {
				monthStart = AppUtils.startOfQuarter(monthStart);
				monthEnd = AppUtils.endOfQuarter(monthStart);
			} else if (PeriodType.HALF_YEAR.getKey().equals(groupBy)) {
				monthStart = AppUtils.startOfHalfYear(monthStart);
				monthEnd = AppUtils.endOfHalfYear(monthStart);
			} else if (PeriodType.YEAR.getKey().equals(groupBy)) {
				monthStart = AppUtils.startOfYear(monthStart);
				monthEnd = AppUtils.endOfYear(monthStart);
			} else {
				monthStart = AppUtils.truncateToDay(monthStart);
				monthEnd = AppUtils.endOfDay(monthStart);
			}

			periodRanges.add(monthStart);
			periodRanges.add(monthEnd);

			long periodKey = periodStart(monthStart, groupBy);
			
			periodValues.add(new BudgetItem(periodKey, 0L));
			periods.add(periodKey);
			
			if (PeriodType.MONTH.getKey().equals(groupBy)) {
				monthStart = AppUtils.addMonthsToMillis(monthStart, 1);
			} else if (PeriodType.WEEK.getKey().equals(groupBy)) {
				monthStart = AppUtils.addDays(monthStart, 7);
			} else if (PeriodType.QUARTER.getKey().equals(groupBy)) {
				monthStart = AppUtils.addMonthsToMillis(monthStart, 3);
			} else if (PeriodType.HALF_YEAR.getKey().equals(groupBy)) {
				monthStart = AppUtils.addMonthsToMillis(monthStart, 6);
			} else if (PeriodType.YEAR.getKey().equals(groupBy)) {
				monthStart = AppUtils.addYearsToMillis(monthStart, 1);
			} else {
				monthStart = AppUtils.addDays(monthStart, 1);
			}
		}
		
		long totalAmount = 0L;

		// Exchange rates are cached per account for this load, so each foreign account's rate is
		// looked up once, using the period key of the first row seen for it.
		LongSparseArray<BigDecimal> exchangeRates = new LongSparseArray<BigDecimal>();
		
		if (cur != null) {
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					final long key = cur.getLong(cur.getColumnIndex("L5"));
					final String goodsName = cur.getString(cur.getColumnIndex("C66"));
					final String value = cur.getString(cur.getColumnIndex("L10"));
					final long goodsId = cur.getLong(cur.getColumnIndex("C53"));

					long amount = 0L;

					// Convert currency when no account filter is set
					if (accountId == 0) {
						long purchaseAccId = cur.getLong(cur.getColumnIndex("C46"));

						if (purchaseAccId != defaultAccountId) {
							if (exchangeRates.indexOfKey(purchaseAccId) < 0) {
								exchangeRates.put(purchaseAccId, getExchangeRateValue(purchaseAccId, key));
							}

							amount = MoneyFormat.toCents(convertAmount(key,
									MoneyFormat.parseAmountOrZero(value),
									purchaseAccId,
									defaultAccountId,
									exchangeRates.get(purchaseAccId),
									BigDecimal.ONE));
						} else {
							amount = MoneyFormat
									.parseAmountOrZero(value)
									.multiply(PurchaseReportFragment.HUNDRED)
									.longValue();
						}
					} else {
						amount = MoneyFormat
								.parseAmountOrZero(value)
								.multiply(PurchaseReportFragment.HUNDRED)
								.longValue();
					}

					String goodsNameValue = goodsName;
					
					// Goods with no name fall under a localized placeholder label, so names stay
					// non-null for sorting and display.
					if (goodsNameValue == null) {
						goodsNameValue = getString(R.string.unknown_report_goods);
					}
					
					// Row bucket keys go through the same normalization as the column keys, so
					// addAmount can find the matching column.
					long periodKey = periodStart(key, groupBy);

					if (isSmartGridEnabled()) {
						String catNameL1 = cur.getString(cur.getColumnIndex("C57"));
						long catIdL1 = cur.getLong(cur.getColumnIndex("C63"));
						
						String catNameL2 = cur.getString(cur.getColumnIndex("C56"));
						long catIdL2 = cur.getLong(cur.getColumnIndex("C62"));
						
						String catNameL3 = cur.getString(cur.getColumnIndex("C55"));
						long catIdL3 = cur.getLong(cur.getColumnIndex("C61"));
						
						// Only the direct parent exists: it becomes a root group and the goods
						// sits under it. The amount is added at both levels so the parent row is a
						// subtotal.
						if (((catIdL1 == 0L) && (catIdL2 == 0L)) && (catIdL3 > 0L)) {
							maxDepth = Math.max(maxDepth, 2);
							
							ReportGroup cat3 = findOrCreateGroup(catIdL3, catNameL3, cur.getString(cur.getColumnIndex("C58")), rootGroups);
							addAmount(cat3, periodKey, amount);
							
							ReportGroup cat4 = findOrCreateGroup(goodsId, goodsNameValue, cur.getString(cur.getColumnIndex("C7")), cat3.children);
							addAmount(cat4, periodKey, amount);
						} else if (((catIdL1 == 0L) && (catIdL2 > 0L)) && (catIdL3 > 0L)) {
							maxDepth = Math.max(maxDepth, 3);
							
							ReportGroup cat2 = findOrCreateGroup(catIdL2, catNameL2, cur.getString(cur.getColumnIndex("C59")), rootGroups);
							ReportGroup cat3 = findOrCreateGroup(catIdL3, catNameL3, cur.getString(cur.getColumnIndex("C58")), cat2.children);

							addAmount(cat2, periodKey, amount);
							addAmount(cat3, periodKey, amount);
							
							ReportGroup cat4 = findOrCreateGroup(goodsId, goodsNameValue, cur.getString(cur.getColumnIndex("C7")), cat3.children);
							addAmount(cat4, periodKey, amount);
						} else if (((catIdL1 > 0L) && (catIdL2 > 0L)) && (catIdL3 > 0L)) {
							maxDepth = Math.max(maxDepth, 4);
							
							ReportGroup cat1 = findOrCreateGroup(catIdL1, catNameL1, cur.getString(cur.getColumnIndex("C60")), rootGroups);
							ReportGroup cat2 = findOrCreateGroup(catIdL2, catNameL2, cur.getString(cur.getColumnIndex("C59")), cat1.children);
							ReportGroup cat3 = findOrCreateGroup(catIdL3, catNameL3, cur.getString(cur.getColumnIndex("C58")), cat2.children);

							addAmount(cat1, periodKey, amount);
							addAmount(cat2, periodKey, amount);
							addAmount(cat3, periodKey, amount);
							
							ReportGroup cat4 = findOrCreateGroup(goodsId, goodsNameValue, cur.getString(cur.getColumnIndex("C7")), cat3.children);
							addAmount(cat4, periodKey, amount);
						} 
						// Only one level
						else {
							maxDepth = Math.max(maxDepth, 1);
							
							ReportGroup cat = findOrCreateGroup(goodsId, goodsNameValue, cur.getString(cur.getColumnIndex("C7")), rootGroups);
							addAmount(cat, periodKey, amount);
						}
					} else {
						ReportGroup cat = findOrCreateGroup(goodsId, goodsNameValue, cur.getString(cur.getColumnIndex("C7")), rootGroups);
						addAmount(cat, periodKey, amount);
					}
					
					// The period total counts every row, independent of which group row received
					// the amount.
					if ((totalsByKey.indexOfKey(periodKey)) >= 0) {
						totalsByKey.put(periodKey, totalsByKey.get(periodKey) + amount);
					} else {
						totalsByKey.put(periodKey, amount);
					}
					
					totalAmount += amount;
				}
			}
			
			cur.close();
		}

		// Show total
		((TextView) getView().findViewById(R.id.total)).setText(getString(R.string.total_lbl) + " " + formatMoney(MoneyFormat.fromCents(totalAmount)) + " " + unitLabel);
			
		// Graph
		ArrayList<ILineDataSet> dataSets = new ArrayList<>();

		ArrayList<ReportGroup> dataGroups = rootGroups;
		
		// A single root group is charted by its children
		if ((dataGroups.size() == 1) && (dataGroups.get(0).children.size() > 0)) {
			dataGroups = dataGroups.get(0).children;
		}
		
		for (ReportGroup cat1 : dataGroups) {
			ArrayList<Entry> entries = new ArrayList<Entry>();
			
			// One point per period index; a period with no amount is drawn at zero, so every line
			// has the same length.
			for (int p = 0; p < cat1.rows.size(); p ++) {
				if (cat1.rows.get(p).amount != null) {
					entries.add(new Entry(p, MoneyFormat.fromCents(cat1.rows.get(p).amount).floatValue()));
				} else {
					entries.add(new Entry(p, 0));
				}
			}
            
            int color = AppUtils.parseColor(cat1.comment);  
            
            LineDataSet set1 = new LineDataSet(entries, cat1.name);
            
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(color);
            set1.setCircleColor(color);
            set1.setLineWidth(2f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(color);
            set1.setDrawCircleHole(false);
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setValueFormatter(new PositiveValueFormatter());
            
            dataSets.add(set1);
		}
		
		for (Long p : periods) {
			labels.add(formatPeriod(groupBy, p));
		}
		
		// Maps an x position back to its period label by truncating the float to an index;
		// positions outside the handled range get an empty label.
		chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
		    @Override
		    public String getFormattedValue(float value, AxisBase axis) {
		    	int idx = Float.valueOf(value).intValue();
		    	
		    	if ((idx > 0) && (idx < labels.size())) {
		    		return labels.get(idx);
		    	}
		    	
				return "";
		    }
		});
		
        LineData data = new LineData(dataSets);
        data.setValueTextColor(textColor);
        data.setValueTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize));

		chart.getXAxis().setAxisMinimum(0);
		// The axis spans exactly the column indexes from 0 to the last period.
		chart.getXAxis().setAxisMaximum(labels.size() - 1);
        chart.getXAxis().setLabelCount(labels.size() - 1);
        
        chart.setData(data);
        chart.zoom(0f, 0f, 0f, 0f);

        chart.invalidate();

        // The table is rebuilt last, after the tree and totals are complete.
        rebuildTables(groupBy, null);
	}

	/**
	 * Each page hands in its view here; setupChart does nothing until both have arrived.
	 */
	public void setPanelView(boolean table, final View panel) {
		if (table) {
			tableView = panel;
		} else {
			chartView = panel;
		}
    	
    	setupChart();
	}
	
	@Override
	public void onClick(View v) {
		onViewTouched(v);
		
		// A tag on the tapped view triggers a table redraw with the current grouping.
		if (v.getTag() != null) {
			String groupByValue = v.getTag().toString();
			
			rebuildTables(getArguments().getString("B43", PeriodType.WEEK.getKey()), groupByValue);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.report_purchases_main, container, false);

		// "LLL" is the stand-alone month name, used for month columns.
		monthFormat = new SimpleDateFormat("LLL", AppUtils.getCurrentLocale());
		monthYearFormat = new SimpleDateFormat("LLL/yy", AppUtils.getCurrentLocale());
		yearFormat = new SimpleDateFormat("yyyy", AppUtils.getCurrentLocale());
		
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
		// The day-column format is the user's date pattern with year parts and a leading weekday
		// removed, so the default "dd/MM/yyyy" becomes "dd/MM".
		String dateFormatVal = appPrefs.getString("S11", "dd/MM/yyyy");
		dateFormatVal = dateFormatVal.replace("/yyyy", "");
		dateFormatVal = dateFormatVal.replace("/yy", "");
		dateFormatVal = dateFormatVal.replace("EEE-", "");
		
		dateFormat = new SimpleDateFormat(dateFormatVal, AppUtils.getCurrentLocale());
		// mondayFirst is read before reloadData, which needs it to compute week starts.
		mondayFirst = appPrefs.getBoolean("S15", false);
		
		// When the activity restores state, the argument filters already saved are kept instead of
		// being reset.
		if (!getMainActivity().isRestoringState()) {
			reloadData();
		}
		
		textColor = AppUtils.resolveThemeColor(getActivity().getTheme(), android.R.attr.editTextColor);
		
		SharedPreferences prefs = getMainActivity().getAppPrefs();
		
		currencySymbol = prefs.getString("K7", "");
		defaultAccountId = prefs.getLong("K6", 0L);
		
		return v;
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	
		// Passes the visibility change to whichever page is showing: index 1 is graphFragment,
		// anything else is tableFragment.
		if (viewPager.getCurrentItem() == 1) {
			graphFragment.onDataVisibilityChanged(hidden);
		} else {
			tableFragment.onDataVisibilityChanged(hidden);
		}

    	// Coming back into view reloads the data, but only after the chart exists and while the
    	// fragment is attached to its activity.
    	if (!hidden) {
	    	if (chart != null) {
	    		if (isAdded() && (getMainActivity() != null)) {
	    			isTrashLearned();
	    		}
	    	}
    	}
    }
    
    @Override
    public void onNothingSelected() {
        ((TextView) getView().findViewById(R.id.details)).setText("");
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
    	getMainActivity().hapticFeedback(chart);
    	
        // The series label comes from the tapped data set, and the period label from the entry's x
        // index into labels.
        String group = chart.getLineData().getDataSetByIndex(h.getDataSetIndex()).getLabel();
        String period = labels.get(Float.valueOf(e.getX()).intValue());
        
        ((TextView) getView().findViewById(R.id.details)).setText(group + " - " + period + " - " + MoneyFormat.formatMoneyText(String.valueOf(e.getY())) + " " + unitLabel);
    }
    
	/**
	 * Creates the two pages in fixed order: index 0 holds tableFragment and index 1 holds
	 * graphFragment. Each page gets this report through setReport so it can hand its view back via
	 * setPanelView.
	 */
	private void setupViewPager(View view) {
		tableFragment = new PurchaseChartFragment();
		tableFragment.setReport(this);
		
		graphFragment = new PurchaseTableFragment();
		graphFragment.setReport(this);

		tabFragments.clear();
		tabFragments.add(tableFragment);
		tabFragments.add(graphFragment);

		viewPager = (ViewPager) view.findViewById(R.id.viewpager);

		viewPager.setAdapter(new TabsAdapter(this, getChildFragmentManager(), tabFragments));

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Moves the page dots and stores the page index, so the report reopens on the same
			// page.
			@Override
			public void onPageSelected(int pageIndex) {
				AppUtils.updatePageDots(getActivity(), dots, pageIndex, 2);
				
				SharedPreferences.Editor pe = BaseActivity.getDefaultPrefs().
						edit().
						putInt("S63", pageIndex);
				
				pe.apply();
			}

		});
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupViewPager(view);
		
		dots = AppUtils.createPageDots(getActivity(), view, 2);

		// Restores the last page shown, defaulting to the first.
		int pageIdx = BaseActivity.getDefaultPrefs().getInt("S63", 0);

		viewPager.setCurrentItem(pageIdx);
		
		AppUtils.updatePageDots(getActivity(), dots, pageIdx, 2);		
	}

	@Override
	public String getAppName() {
		return getActivity().getString(R.string.main_menu_purchase_report);
	}

	@Override
	public int getPosition() {
		// The menu string resource id doubles as this screen's position value.
		return R.string.main_menu_purchase_report;
	}

}
