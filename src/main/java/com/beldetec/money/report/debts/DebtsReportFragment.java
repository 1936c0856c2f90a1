/*
 * Shows debt balances per party for one month as a bar chart and as a grouped table, on two
 * ViewPager pages. onCreateView reads the currency symbol and K6 from preferences and calls
 * reloadData, which fills the argument bundle with the end date, the debt type and optional party
 * or account filters. When B39 is set, those values come from a saved report row instead. setView
 * stores one view per flag, and once both are stored, initChart styles the chart and calls
 * isTrashLearned. isTrashLearned runs the SQL from buildQuery and turns the rows into bar data, a
 * total and a tree of ReportNode groups, which buildTable sorts and renders.
 */
package com.beldetec.money.report.debts;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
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
import com.beldetec.money.party.DebtType;
import com.beldetec.money.party.PartyFragment;
import com.beldetec.money.report.AbstractReportFragment;
import com.beldetec.money.report.DateBehavior;
import com.beldetec.money.report.IntegerValueFormatter;
import com.beldetec.money.report.SavedReportKind;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.CellTextBuilder;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.util.SpacerBuilder;
import com.beldetec.money.widget.TabsAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DebtsReportFragment extends AbstractReportFragment implements
		OnChartValueSelectedListener {

	/**
	 * Page 0 is the chart page and page 1 is the table page; onHiddenChanged uses the current
	 * index to pick which page to notify.
	 */
	private ViewPager pager;
	/**
	 * Two page dots, refreshed on every page change and when the saved page is restored.
	 */
	private ArrayList<ImageView> tabIcons;
	private DebtsChartFragment summaryPage;
	private DebtsTableFragment detailPage;

	/**
	 * Set by setView; initChart does nothing until both this and secondView are non-null.
	 */
	private View firstView;
	private View secondView;

	/**
	 * Normally found by initChart; buildTable looks it up again if it is still null.
	 */
	private TableLayout tableLayout;
	private BarChart chart;
	/**
	 * Read from the theme's editTextColor in initChart and applied to the legend, the axes and the
	 * bar value labels.
	 */
	private int textColor;
	private String currencySymbol;
	/**
	 * The K6 preference value, read in onCreateView. isTrashLearned unboxes it for every row, so
	 * onCreateView must have run first.
	 */
	private Long currentAccountId;
	private String accountFilter = null;
	private boolean autoUpdate = true;

	/**
	 * One table row. values holds one amount per entry of columnNames, in the same order, so a
	 * node must be made through createNode only after columnNames is complete. Group nodes
	 * accumulate the sums of their rows, while a leaf holds the single amount of one cursor row.
	 */
	public static class ReportNode {
		private final ArrayList<BigDecimal> values = new ArrayList<BigDecimal>();
		public final String name;
		public final ArrayList<ReportNode> children = new ArrayList<ReportNode>();
		public final long id;

		public ReportNode(String name, long id) {
			this.name = name;
			this.id = id;
		}
	}
	
	// data for table
	private ArrayList<ReportNode> rootNodes;

	/**
	 * Distinct C47 party names in the order the cursor first shows them. They are the table's
	 * value columns and the index into every values list and every list in the debt-type table.
	 */
	private ArrayList<String> columnNames;
	/**
	 * The deepest level, 1 to 4, reached by any row of the last load. It is reset at each load,
	 * and buildTable derives the row tints from it.
	 */
	private int depth = 0;

	/**
	 * Kept across view recreation, so setupPager clears it before adding the two pages.
	 */
	private final ArrayList<ActivityHost> pages = new ArrayList<ActivityHost>();

	/**
	 * Gives the fragment an empty argument bundle, so reloadData and isTrashLearned can read and
	 * write it without a null check.
	 */
	public DebtsReportFragment() {
		Bundle bundle = new Bundle();
		setArguments(bundle);
	}

	/**
	 * Rebuilds the whole table from rootNodes and columnNames. It sorts every level by name, then
	 * adds a header row (the party label, then each column name) and a thin spacer row. After that
	 * it adds one row per node, down to four levels.
	 */
	private void buildTable() {
		if (tableLayout == null)
			tableLayout = (TableLayout) getView().findViewById(
					R.id.table_data);
		tableLayout.removeAllViews();
		sortAll(new Comparator() {
			@Override
			public int compare(Object object1, Object object2) {
				return compareNodes((ReportNode) object1, (ReportNode) object2);
			}

			public int compareNodes(ReportNode node1, ReportNode node2) {
				// A node with a null name counts as equal to any other node, so the comparator
				// never dereferences a null.
				if (node1.name == null || node2.name == null)
					return 0;
				return node1.name.compareTo(node2.name);
			}
		});

		CellTextBuilder tbuilder = new CellTextBuilder(getMainActivity());
		TableRow row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT));

		tbuilder.createTextView().setWrapLayout().setCenter()
				.setText(getString(R.string.party)).setBold().applyTextSize()
				.setPadding(4, 8, 4, 8);
		row.addView(tbuilder.getTextView());
		for (String colName : columnNames) {
			tbuilder.createTextView().setWrapLayout().setCenter()
					.setText(colName).setBold().applyTextSize()
					.setPadding(20, 8, 4, 8);
			row.addView(tbuilder.getTextView());
		}
		tableLayout.addView(row);

		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		View view = new SpacerBuilder(getMainActivity()).createView()
				.setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 2,
						columnNames.size() + 1)
				.setBackgroundColor(Color.rgb(51, 51, 51)).setPadding(0, 0, 0, 10).getView();
		row.addView(view);
		tableLayout.addView(row);

		// Tints blend the theme background toward colorPrimary by 4% for each level above the
		// deepest. With depth 4, level 1 gets 12%, level 2 8%, level 3 4% and level 4 no tint.
		// With depth 2, only level 1 is tinted, at 4%. A value of 0 tells addRow to leave the
		// background unset.
		int colLev1 = depth > 1 ? android.support.v4.graphics.ColorUtils.blendARGB(
				AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor),
				AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary),
				(depth - 1) * .04f) : 0;
		int colLev2 = depth > 2 ? android.support.v4.graphics.ColorUtils.blendARGB(
				AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor),
				AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary),
				(depth - 2) * .04f) : 0;
		int colLev3 = depth > 3 ? android.support.v4.graphics.ColorUtils.blendARGB(
				AppUtils.getThemeColor(getMainActivity(), R.attr.handyBackgroundColor),
				AppUtils.getThemeColor(getMainActivity(), R.attr.colorPrimary),
				.04f) : 0;

		// The four nested loops match the at most four levels isTrashLearned builds; the dash
		// prefix grows with each level.
		for (ReportNode node1 : rootNodes) {
			addRow("", node1, tbuilder, colLev1);
			for (ReportNode node2 : node1.children) {
				addRow(" - ", node2, tbuilder, colLev2);
				for (ReportNode node3 : node2.children) {
					addRow(" -- ", node3, tbuilder, colLev3);
					for (ReportNode node4 : node3.children) {
						addRow(" --- ", node4, tbuilder, 0);
					}
				}
			}
		}
	}

	/**
	 * Finds a sibling by name alone and appends a new node if none matches. The id is used only at
	 * creation, so two groups with the same name under one parent are merged and keep the first
	 * id. Sibling order is fixed later by sortAll.
	 */
	private ReportNode findOrCreateNode(String name,
			ArrayList<ReportNode> nodes, long id) {
		ReportNode node = null;
		for (ReportNode item : nodes) {
			if (name.equals(item.name)) {
				node = item;
				break;
			}
		}
		if (node == null) {
			node = createNode(name, id);
			nodes.add(node);
		}
		return node;
	}

	/**
	 * Balance per account and party at endOfMonth. The first half of the UNION takes each pair's
	 * latest T20 row dated before startOfMonth. The second half adds T21 movements dated from
	 * startOfMonth up to and including endOfMonth. The outer SUM merges both halves, and HAVING
	 * drops pairs whose balance nets to zero.
	 */
	private String buildQuery(long startOfMonth, long endOfMonth, long accountId,
			long partyId, String debtTypeAccountType) {
		// With an account filter, loadPartyIds(accountId, 3) gives the id set that restricts C83
		// in both halves of the UNION. It stays null otherwise and is read only when accountId >
		// 0.
		android.support.v4.util.ArraySet<Long> allAccounts = null;
		if (accountId > 0) {
			allAccounts = loadPartyIds(accountId, 3);
		}
		StringBuilder sql = new StringBuilder();
		// The outer select returns the party (v), the account (u) with its L20 code, and up to
		// three ancestors k, l and m, each as a name and an id. A missing ancestor leaves its
		// columns null, and isTrashLearned uses that to choose the tree level.
		sql.append("SELECT v.").append("C8").append(" AS ").append("C47");
		sql.append(",v.").append("id").append(" AS ").append("C46");
		sql.append(",u.").append("C8").append(" AS ").append("C87");
		sql.append(",u.").append("id").append(" AS ").append("C83");
		sql.append(",u.").append("L20").append(" AS ").append("C91");
		sql.append(",k.").append("C8").append(" AS ").append("C88");
		sql.append(",k.").append("id").append(" AS ").append("C84");
		sql.append(",l.").append("C8").append(" AS ").append("C89");
		sql.append(",l.").append("id").append(" AS ").append("C85");
		sql.append(",m.").append("C8").append(" AS ").append("C90");
		sql.append(",m.").append("id").append(" AS ").append("C86");
		sql.append(",").append("SUM(").append("L10").append(") AS  ")
		       .append("L10");
		sql.append(" FROM (");
		{
			// balance on start of the month
			sql.append("SELECT x.").append("C83")
					.append(", x.").append("C46");
			sql.append(", SUM(x.").append("L10")
					.append(") AS ").append("L10").append(" FROM ")
					.append("T20");
			sql.append(" x ").append(" WHERE x.").append("L4")
					.append( " = ");
			// This correlated subquery picks, per C83/C46 pair, the latest L4 before the month
			// start. The party and account filters are repeated inside it, so the chosen row
			// already meets them.
			sql.append("(SELECT MAX(c.").append("L4")
					.append(") FROM ").append("T20").append(" c WHERE ");
			sql.append(" c.").append("C83").append(" = x.")
					.append("C83");
			sql.append(" AND c.").append("L4").append(" <'")
					.append(startOfMonth).append("' ");
			if (partyId > 0) {
				sql.append(" AND c.").append("C46").append(" = '")
						.append(partyId).append("' ");
			}
			if (accountId > 0) {
				sql.append(" AND c.").append("C83")
						.append(" IN ").append(idListToSql(allAccounts));
			}

			sql.append(" AND c.").append("C46").append(" = x.")
					.append("C46").append(" )");
			if (partyId > 0) {
				sql.append(" AND x.").append("C46").append(" = '")
						.append(partyId).append("' ");
			}
			if (accountId > 0) {
				sql.append(" AND x.").append("C83")
						.append(" IN ").append(idListToSql(allAccounts));
			}
			sql.append(" GROUP BY x.").append("C83")
					.append(", x.").append("C46");
			sql.append(" UNION ALL ");
			// balance change
			sql.append("SELECT x.").append("C83")
					.append(", x.").append("C46").append(", ");
			// Directions listed by getBalanceSqlCodes add to the balance, and every other direction
			// subtracts.
			sql.append("SUM(CASE WHEN x.").append("C74")
					.append(" IN (").append(TransactionDirection.getBalanceSqlCodes())
					.append(") THEN x.").append("L10");
			sql.append(" ELSE -x.").append("L10")
					.append(" END) AS ").append("L10").append(" FROM ")
					.append("T21").append(" x WHERE x.").append("L4");
			// Both ends of this range are inclusive, while the opening half takes only rows
			// strictly before startOfMonth, so no L4 value falls into both halves.
			sql.append(" >= '").append(startOfMonth).append("' AND x.")
					.append("L4").append(" <= '").append(endOfMonth)
					.append("' ");
			if (partyId > 0) {
				sql.append(" AND x.").append("C46").append(" = '")
						.append(partyId).append("' ");
			}
			if (accountId > 0) {
				sql.append(" AND x.").append("C83")
						.append(" IN ").append(idListToSql(allAccounts));
			}
			sql.append(" GROUP BY x.").append("C83")
					.append(", x.").append("C46");
		}
		// b holds partial sums per pair from both halves, and the outer SUM adds them. For
		// example, an opening 500 plus movements of -200 gives 300.
		sql.append(" ) AS b");
		sql.append(" LEFT JOIN ").append("T4").append(" v ON b.")
				.append("C46").append(" = v.").append("id");
		// Each following join climbs one more step through C19 from the account row, giving up to
		// three ancestors.
		sql.append(" LEFT JOIN ").append("T8").append(" u ON b.")
				.append("C83").append(" = u.").append("id");
		sql.append(" LEFT JOIN ").append("T8").append(" k ON u.")
				.append("C19").append(" = k.").append("id");
		sql.append(" LEFT JOIN ").append("T8").append(" l ON k.")
				.append("C19").append(" = l.").append("id");
		sql.append(" LEFT JOIN ").append("T8").append(" m ON l.")
				.append("C19").append(" = m.").append("id");
		// With a specific debt type, rows whose account L20 differs or is null are dropped before
		// grouping; DebtType.ANY skips the filter.
		if (!DebtType.ANY.getCode().equals(debtTypeAccountType)) {
			// quotes doubled so the value stays inside the SQL literal
			sql.append(" WHERE u.").append("L20").append(" = ").append("'")
					.append(debtTypeAccountType.replace("'", "''")).append("' ");
		}
		// Grouping by the names and by b.C46 yields one row per account and party combination,
		// with ancestor names carried along.
		sql.append(" GROUP BY ").append("C90").append(", ")
				.append("C89").append(", ")
				.append("C88").append(", ")
				.append("C87").append(", ")
				.append("C91").append(", ")
				.append("C47")
				.append(", b.").append("C46");
		sql.append(" HAVING SUM(b.").append("L10")
				.append(") <> 0 ");
		return sql.toString();
	}

	/**
	 * Appends one data row and a thin spacer row under it. The name cell carries the level prefix,
	 * and a long click on it opens that node's id. Each value cell is end-aligned and left blank
	 * when it is zero, so a leaf shows only its own party's amount.
	 */
	private void addRow(String prefix, final ReportNode node,
			CellTextBuilder tbuilder, int backColor) {
		TableRow row = null;
		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT));

		tbuilder.createTextView().setWrapLayout().setText(prefix + node.name)
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						openAccount(node.id);
						return true;
					}
				}).applyTextSize().setPadding(4, 8, 4, 8);
		row.addView(tbuilder.getTextView());
		
		// The loop length comes from the node, which createNode sized to columnNames, so the cells
		// line up under the header.
		ArrayList<BigDecimal> values = node.values;
		for (int i = 0; i < values.size(); i++) {
			BigDecimal value = values.get(i);
			tbuilder.createTextView()
					.setWrapLayout()
					.setEndGravity()
					.setText(
							value.compareTo(BigDecimal.ZERO) != 0 ? formatMoney(value)
									: "").applyTextSize().setPadding(20, 8, 4, 8);
			row.addView(tbuilder.getTextView());
		}

		if (backColor != 0)
			row.setBackgroundColor(backColor);
		tableLayout.addView(row);

		row = new TableRow(getMainActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		View view = new SpacerBuilder(getMainActivity()).createView()
				.setLayoutSize(TableRow.LayoutParams.MATCH_PARENT, 1,
						columnNames.size() + 1)
				.setBackgroundColor(Color.rgb(51, 51, 51))
				.getView();
		row.addView(view);
		tableLayout.addView(row);

	}

	/**
	 * Sorts each sibling list at all four levels by the given comparator, then sorts the roots, so
	 * every level renders in name order.
	 */
	private void sortAll(Comparator comparator) {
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
	 * values starts as one zero per current columnNames entry, so any index from
	 * columnNames.indexOf is valid for it.
	 */
	private ReportNode createNode(String name, long id) {
		ReportNode node = new ReportNode(name, id);
		ArrayList<BigDecimal> values = node.values;
		for (int i = 0; i < columnNames.size(); i++) {
			values.add(BigDecimal.ZERO);
		}
		return node;
	}

	/**
	 * The id may come from C83, C84, C85 or C86, depending on the node's level; it is wrapped in a
	 * MoneyRecord for PartyFragment.
	 */
	private void openAccount(long accountId) {
		MoneyRecord account = new MoneyRecord();
		account.id = accountId;
		getMainActivity().openFragment(PartyFragment.class, true, account);
	}

	@Override
	protected void openFilter() {
		DebtsBalanceFilterDialog.newInstance(this).show(getMainActivity()
				.getSupportFragmentManager(), DebtsBalanceFilterDialog.class.getName());
	}

	@Override
	public SavedReportKind getReportType() {
		return SavedReportKind.DEBTS;
	}

	@Override
	protected void reloadData() {
		Bundle args = getArguments();
		args.putLong("B40", AppUtils.endOfDay(System.currentTimeMillis()));
		args.putString("B7", DebtType.ANY.getCode());
		
		long pivotTableId = args.getLong(
				"B39", 0);
		if (pivotTableId > 0) {
			Cursor cursor = queryReports(pivotTableId);
			if (cursor != null) {
				cursor.moveToFirst();
				long endDate = DateBehavior.resolveFixedEnd(cursor.getString(cursor.getColumnIndex("C9")),
						cursor.getLong(cursor.getColumnIndex("L6")));
				args.putLong("B40", endDate);
				
				String debtTypeCode = cursor.getString(cursor.getColumnIndex("L20"));
				args.putString("B7", debtTypeCode);
				
	            long partyId = cursor.getLong(cursor.getColumnIndex("C46"));
	            if (partyId > 0) {
					args.putLong(
							"B8",
							partyId);
					args.putString(
							"B9",
							cursor.getString(cursor.getColumnIndex("C47")));
		            
	            }
				long accountId = cursor
						.getLong(cursor
								.getColumnIndex("C83"));
				if (accountId > 0) {
					args.putLong("B31", accountId);
					args.putString(
							"B32",
							cursor.getString(
									cursor.getColumnIndex("C87")));
				}
				// The cursor is closed only inside the non-null branch, after all needed columns
				// have been copied into the bundle.
				cursor.close();
			}
		}

	}

	@Override
	public boolean needsReload() {
		// Always false; the report reloads through onHiddenChanged and initChart instead.
		return false;
	}

	@Override
	public void isTrashLearned() {
		depth = 0;
		Bundle args = getArguments();
		long endDate = args.getLong("B40", System.currentTimeMillis());
		// The lower bound for buildQuery's movements half; the opening balance is taken from rows
		// before it.
		Long startDate = AppUtils.startOfMonth(endDate);
		long accountId = args
				.getLong("B31", 0);
		long partyId = args
				.getLong("B8", 0);
		String debtTypeCode = args.getString("B7", DebtType.ANY.getCode());

		String sql = buildQuery(startDate, endDate, accountId, partyId, debtTypeCode);
		Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql, new String[] {});
		
		columnNames = new ArrayList<String>();
		rootNodes = new ArrayList<ReportNode>();

		// Maps each debt type code to one sum per columnNames index; it feeds the bar chart only.
		android.support.v4.util.ArrayMap<String, ArrayList<BigDecimal>> table = new android.support.v4.util.ArrayMap<String, ArrayList<BigDecimal>>();
		ArrayList<IBarDataSet> datasets = new ArrayList<IBarDataSet>();
		BigDecimal total = BigDecimal.ZERO;

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				LongSparseArray<BigDecimal> initialBalances = new LongSparseArray<BigDecimal>();

				// The cursor starts before the first row, so moveToNext visits every row in this
				// first pass.
				while (cursor.moveToNext()) {
					String account = cursor.getString(cursor
							.getColumnIndex("C87"));
					String debtType = cursor.getString(cursor.getColumnIndex("C91"));
					String party = cursor.getString(cursor
							.getColumnIndex("C47"));
					// Null or blank codes become DebtType.OTHER here and in the second pass, so
					// both passes use the same keys.
					if (debtType == null || "".equals(debtType.trim())) {
						debtType = DebtType.OTHER.getCode();
					}
					if (!columnNames.contains(party)) {
						columnNames.add(party);
					}

					ArrayList<BigDecimal> list = table.get(debtType);
					if (list == null) {
						table.put(debtType, new ArrayList<BigDecimal>());
					}
				}

				// Sizes each debt-type list only after all parties are known; with 3 parties,
				// every list becomes [0, 0, 0].
				for (int i = 0; i < table.size(); i++) {
					ArrayList<BigDecimal> list = table.valueAt(i);
					for (int j = 0; j < columnNames.size(); j++) {
						list.add(BigDecimal.ZERO);
					}
				}

				// Rewinds for the second pass, which adds the amounts; getCount() > 0 guarantees a
				// first row.
				cursor.moveToFirst();
				do {
					String account = cursor.getString(cursor
							.getColumnIndex("C87"));
					String name4 = cursor.getString(cursor
							.getColumnIndex("C90"));
					String name3 = cursor.getString(cursor
							.getColumnIndex("C89"));
					String name2 = cursor.getString(cursor
							.getColumnIndex("C88"));
					long rowAccountId = cursor
							.getLong(cursor
									.getColumnIndex("C83"));
					long accountId4 = cursor
							.getLong(cursor
									.getColumnIndex("C86"));
					long accountId3 = cursor
							.getLong(cursor
									.getColumnIndex("C85"));
					long accountId2 = cursor
							.getLong(cursor
									.getColumnIndex("C84"));
					String party = cursor.getString(cursor
							.getColumnIndex("C47"));
					long rowPartyId = cursor.getLong(cursor
							.getColumnIndex("C46"));
					Long amount = cursor.getLong(cursor
							.getColumnIndex("L10"));
					
					String debtType = cursor.getString(cursor.getColumnIndex("C91"));
		            if (debtType == null || "".equals(debtType.trim())) {
		                debtType = DebtType.OTHER.getCode();
		            }
					// An empty or null account name shows as " --- " in the table.
					if (account == null || "".equals(account)) {
						account = " --- ";
					}

					// The first pass added every party, so this index is always found and matches
					// every values list.
					int partyIndex = columnNames.indexOf(party);
					
					BigDecimal am = MoneyFormat.fromCents(amount);
					ArrayList<BigDecimal> list = table.get(debtType);
					list.set(partyIndex, am.add(list.get(partyIndex)));
					
					// Ancestor names decide the level. Only C88 set gives C88 over the account
					// leaf (depth 2). C89 and C88 give C89, then C88, then the leaf (depth 3). All
					// three give C90, C89, C88, then the leaf (depth 4). Any other combination
					// puts the account at the root (depth 1). Groups add the amount into this
					// party's column, and each row adds its own new leaf, so an account seen with
					// two parties gets two leaves.
					if (name4 == null
							&& name3 == null && name2 != null) {
						depth = Math.max(depth, 2);
						ReportNode n2 = findOrCreateNode(name2, rootNodes, accountId2);
						n2.values.set(partyIndex, am.add(n2.values.get(partyIndex)));
						
						ReportNode n3 = createNode(account, rowAccountId);
						n3.values.set(partyIndex, am);
						n2.children.add(n3);
						
					} else if (name4 == null
							&& name3 != null && name2 != null) {
						depth = Math.max(depth, 3);
						ReportNode n2 = findOrCreateNode(name3, rootNodes, accountId3);
						n2.values.set(partyIndex, am.add(n2.values.get(partyIndex)));
						ReportNode n3 = findOrCreateNode(name2, n2.children, accountId2);
						n3.values.set(partyIndex, am.add(n3.values.get(partyIndex)));
						ReportNode n4 = createNode(account, rowAccountId);
						n4.values.set(partyIndex, am);
						n3.children.add(n4);
					} else if (name4 != null
							&& name3 != null && name2 != null) {
						depth = Math.max(depth, 4);
						ReportNode n2 = findOrCreateNode(name4, rootNodes, accountId4);
						n2.values.set(partyIndex, am.add(n2.values.get(partyIndex)));
						ReportNode n3 = findOrCreateNode(name3, n2.children, accountId3);
						n3.values.set(partyIndex, am.add(n3.values.get(partyIndex)));
						ReportNode n4 = findOrCreateNode(name2, n3.children, accountId2);
						n4.values.set(partyIndex, am.add(n4.values.get(partyIndex)));
						ReportNode n5 = createNode(account, rowAccountId);
						n5.values.set(partyIndex, am);
						n4.children.add(n5);
					} else {
						depth = Math.max(depth, 1);
						ReportNode n2 = createNode(account, rowAccountId);
						n2.values.set(partyIndex, am);
						rootNodes.add(n2);
					}

					// Rows whose C46 id differs from the K6 preference value are passed through
					// convertAmountWithRate before being added to the total. getExchangeRateValue is
					// called once per id and then cached. Only the total is converted; table and chart values keep
					// the raw amounts.
					if (rowPartyId != currentAccountId.longValue()) {
						BigDecimal initialBalance = initialBalances.get(rowPartyId);
						if (initialBalance == null) {
							initialBalance = getExchangeRateValue(Long.valueOf(rowPartyId), Long.valueOf(endDate));
							initialBalances.put(rowPartyId, initialBalance);
						}
						am = convertAmountWithRate(Long.valueOf(endDate), am, Long.valueOf(rowPartyId), initialBalance);
					}
					total = total.add(am);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// Each non-zero debt-type/party cell becomes its own single-bar data set at the next x
		// slot, and party_names records that slot's label. For example, type A with P=10 and type
		// B with P=5 and Q=7 give bars at x 0 (A,P), 1 (B,P) and 2 (B,Q), labelled P, P, Q.
		ArrayList<String> party_names = new ArrayList<String>();
		android.support.v4.util.ArrayMap<String, LegendEntry> legend = new android.support.v4.util.ArrayMap<String, LegendEntry>();
		for (int n = 0; n < table.size(); n++) {
			ArrayList<BigDecimal> list = table.get(table.keyAt(n));
			for (int i = 0; i < list.size(); i++) {
				BigDecimal val = list.get(i);
				if (BigDecimal.ZERO.compareTo(val) != 0) {
					ArrayList<BarEntry> values = new ArrayList<BarEntry>();
					BarEntry e = new BarEntry( 
							party_names.size(), val.floatValue());
					values.add(e);
					// An unknown code keeps the raw code as its label and uses cherry_accent as
					// its color.
					DebtType debtType = DebtType.fromCode(table.keyAt(n));
					String debtLabel = debtType == null ? table.keyAt(n) : getString(debtType.getTitleRes());
					BarDataSet set = new BarDataSet(values, debtLabel);
					datasets.add(set);
					int color = AppUtils.getAppColor(debtType ==null ? R.color.cherry_accent : debtType.getColorRes());

					set.setColor(color);
					party_names.add(columnNames.get(i));
					
					LegendEntry item = new LegendEntry(
							debtLabel,
							Legend.LegendForm.SQUARE,
							Float.NaN, Float.NaN,
							null, color);
					// Keyed by debt code, so several bars of one type share a single legend entry.
					legend.put(table.keyAt(n), item);
				}
			}
		}
		// With no non-zero cell, the chart is cleared and the total is blanked; the table is still
		// rebuilt below.
		if (datasets.size() == 0) {
			chart.clear();
			TextView totalLabel = (TextView) getView().findViewById(
					R.id.total);
			totalLabel.setText("");
		} else {
			BarData data = new BarData(datasets);
			data.setValueTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize));
			XAxis xAxis = chart.getXAxis();
			// Maps an x slot back to its party name; a slot outside party_names gets an empty
			// label.
			xAxis.setValueFormatter(new IAxisValueFormatter() {
	            @Override
	            public String getFormattedValue(float value, AxisBase axis) {
	            	int n = Float.valueOf(value).intValue();
	            	if (party_names.size() > 0 && n >= 0 && n < party_names.size())
	            		return party_names.get(n);
	            	return "";
	            }
	        });
			
			
			chart.setData(data);
			chart.getData().setValueFormatter(new IntegerValueFormatter());
			chart.getData().setValueTextColor(textColor);
			chart.getLegend().setCustom(new ArrayList(legend.values()));
			// One label per bar slot, so every bar gets its party name.
			chart.getXAxis().setLabelCount(party_names.size());		
			chart.zoom(0f, 0f, 0f, 0f);
			chart.invalidate();
			TextView totalLabel = (TextView) getView().findViewById(
					R.id.total);
			// The total is the sum of all row amounts, shown with the K7 currency symbol.
			totalLabel.setText(getMainActivity().getString(R.string.total_lbl)
					+ " " + formatMoney(total) + " " + currencySymbol);
		}

		buildTable();

	}

	/**
	 * Stores the view under its flag and tries initChart, which proceeds only once both flags have
	 * a view.
	 */
	public void setView(boolean pie, View view) {
		if (pie) {
			firstView = view;
		} else {
			secondView = view;
		}
		initChart();

	}

	/**
	 * Waits until both views are set. Then it finds the table and chart in this fragment's own
	 * view and styles them: a vertical legend at the top right outside the chart, no right axis,
	 * and the x axis on top with centered labels. It then loads the data through isTrashLearned.
	 */
	public void initChart() {
		if (firstView == null || secondView == null)
			return;
		tableLayout = (TableLayout) getView().findViewById(R.id.table_data);
		chart = (BarChart) getView().findViewById(R.id.chart);
		chart.setOnChartValueSelectedListener(this);
		chart.getDescription().setEnabled(false);
		chart.setDrawGridBackground(false);
		textColor = AppUtils.getThemeColor(getActivity().getTheme(),
				android.R.attr.editTextColor);
		chart.getLegend().setTextColor(textColor);
		chart.getXAxis().setTextColor(textColor);
		chart.getAxisLeft().setTextColor(textColor);

		Legend l = chart.getLegend();
		l.setTextSize(AppUtils.resolveThemeAttrData(getMainActivity().getTheme(), R.attr.handyReportTextSize));
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		l.setOrientation(Legend.LegendOrientation.VERTICAL);
		l.setDrawInside(false);
		l.setFormSize(8f);
		l.setXEntrySpace(0f);

		chart.setDrawBorders(false);
		// The bars animate upward over 1800 milliseconds on each initChart call.
		chart.animateY(1800);
		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setDrawAxisLine(false);
		rightAxis.setDrawLabels(false);
		rightAxis.setDrawGridLines(false);
		XAxis xAxis = chart.getXAxis();
		xAxis.setDrawGridLines(false);
		xAxis.setPosition(XAxis.XAxisPosition.TOP);
		xAxis.setDrawAxisLine(false);
		xAxis.setCenterAxisLabels(true);
		isTrashLearned();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        setupPager(view);

		tabIcons = AppUtils.createPageDots(getActivity(), view, 2);
		// Restores the page last chosen, which onPageSelected saves under S63.
		int currentPage = BaseActivity.getDefaultPrefs().getInt(
				"S63", 0);
		pager.setCurrentItem(currentPage);
		AppUtils.updatePageDots(getActivity(), tabIcons, currentPage, 2);

	}
	
	@Override
    public String getAppName() {
        return getActivity().getString(R.string.main_menu_debts);
    }

    @Override
    public int getPosition() {
        return R.string.main_menu_debts;
    }


	/**
	 * Registered in initChart as the chart's selection listener; both callbacks are empty, so
	 * selecting a bar has no effect here.
	 */
	@Override
	public void onValueSelected(Entry e, Highlight highlight) {
	}

	@Override
	public void onNothingSelected() {
	}

   /**
    * Creates new chart and table pages, each pointed back at this report, and hands them to
    * TabsAdapter in that order.
    */
   private void setupPager(View view) {
        summaryPage = new DebtsChartFragment();
        summaryPage.setReport(this);
		detailPage = new DebtsTableFragment();
		detailPage.setReport(this);
		
		pages.clear();
		pages.add(summaryPage);
		pages.add(detailPage);

		pager = (ViewPager) view.findViewById(R.id.viewpager);
		pager.setAdapter(new TabsAdapter(this, getChildFragmentManager(),
                pages));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int page) {
			}

			@Override
			public void onPageScrolled(int page, float offset, int arg2) {
			}

			@Override
			public void onPageSelected(int page) {
				AppUtils.updatePageDots(getActivity(), tabIcons, page, 2);
				BaseActivity.getDefaultPrefs().edit()
						.putInt("S63", page)
						.apply();
			}
		});
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (pager.getCurrentItem() == 1)
        	detailPage.onVisibleChanged(hidden);
        else
        	summaryPage.onVisibleChanged(hidden);
		if (!hidden && chart != null && isAdded() && getMainActivity() != null) {
			isTrashLearned();
		}
    }
    
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.report_debts_main, container,
			false);
       SharedPreferences prefs = getMainActivity().getAppPrefs();
       currencySymbol = prefs.getString("K7", "");
       currentAccountId = prefs.getLong("K6", 0);
		if (!getMainActivity().isRestoringState()) {
			reloadData();
		}
       return view;
   }

}
