/*
 * Builds a dashboard card that compares one budget's planned amounts with the transactions booked
 * in its period. loadRows reads the budget's records into a tree of CategoryNode objects: up to
 * four levels when the host's smart grid is on, a flat list otherwise. It then adds each
 * transaction amount to the matching node and its ancestors, sorts the tree, and emits progress
 * rows in two passes, followed by summary items for the totals. Display options are Boolean fields
 * loaded lazily from per-budget id lists in the default preferences. The card menu flips them,
 * stores them through updateFlag and asks the host to redraw.
 */
package com.beldetec.money.dashboard.cards;

import android.database.Cursor;
import android.support.v4.util.ArraySet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.budget.document.BudgetDocumentFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.query.ReportQueries;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Relies on host, items, holders, lastUpdateText, reportError and showBudgetProgress, which this
 * class does not declare and so gets from DashboardCard.
 */
public class BudgetCard extends DashboardCard {

    /**
     * String key of the budget: it is the query argument for the record select, the entry stored
     * in every preference id list, and it is parsed with Long.valueOf when the card opens the
     * budget editor.
     */
    private final String budgetId;
	/**
	 * When positive, parentId narrows the transaction query through the id list from
	 * loadProjectIds. It is also copied into the record sent to the journal list on a long click.
	 */
	private final long parentId;
	private final String parentName;
	private final long subId;
	private final String subName;
	/**
	 * periodStart and periodEnd bound the transaction query and feed every pace calculation.
	 * Progress colouring is enabled only while periodEnd has not passed.
	 */
	private final long periodStart;
	private final long periodEnd;
	private final long categoryId;
	private final String categoryName;
	/**
	 * Compared with the K6 and K54 preferences in loadRows to decide the settingsWorkAround
	 * argument of the balance query.
	 */
	private final long userId;
	/**
	 * Each of these option flags stays null until its getter first reads the preference list, and
	 * is then cached. The menu overwrites the cached value directly after a toggle.
	 */
	public Boolean showProgress;
	public Boolean showNonCategories;
	public Boolean includeNonCategories;
	public Boolean showPercents;
	public Boolean showExceeding;
	public Boolean showPace;
	public Boolean amountInOneLine;
	public Boolean includeTransfers;
	public Boolean includeTransfersTo;
	/**
	 * Only keys in this set survive when updateFlag rewrites a preference list, so entries for
	 * budgets not listed here are dropped on every write.
	 */
	public final ArraySet<String> validKeys = new ArraySet<String>();

	/**
	 * Only stores the filter values; no database work happens here, and rows appear only after
	 * refresh or loadRows runs.
	 */
	public BudgetCard(DashboardFragment host, String title, String lastUpdate,
			String budgetId, long parentId, String parentName, long periodStart, long periodEnd, long categoryId, String categoryName, long userId, long subId, String subName) {

		super(host, title, R.drawable.card_budget);

		this.lastUpdateText = lastUpdate;
		this.budgetId = budgetId;
		this.parentId = parentId;
		this.parentName = parentName;
		this.subId = subId;
		this.subName = subName;
		this.periodStart = periodStart;
		this.periodEnd = periodEnd;
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.userId = userId;

	}

    /**
     * Linear search by id in one level of the tree. A missing node is appended with zero income
     * and expense budgets and no parent, so later BigDecimal add calls on it are defined. For an
     * existing node the name and position arguments are ignored.
     */
    private CategoryNode findOrAddNode(long id, String name, ArrayList<CategoryNode> nodes, long position) {
        CategoryNode found = null;
        for (CategoryNode node : nodes) {
            if (id == node.id) {
                found = node;
                break;
            }
        }

        if (found == null) {
            found = new CategoryNode(id, name, BigDecimal.ZERO, BigDecimal.ZERO, null, position);
            nodes.add(found);
        }
        return found;
    }

	/**
	 * Same lookup as findOrAddNode, but it creates a node only when non-category rows are shown.
	 * Otherwise it returns null, and every caller in loadRows checks for that.
	 */
	private CategoryNode findOrAddChild(long id, String name, ArrayList<CategoryNode> nodes, CategoryNode parent, long position) {
		CategoryNode found = null;
		for (CategoryNode node : nodes) {
			if (id == node.id) {
				found = node;
				break;
			}
		}

		if (found == null && getShowNonCategories()) {
			// The long-valued constructor leaves totalIncome and totalExpense null, so such nodes
			// report kind -1 and the row code falls back to resolveIncome or resolveExpense for
			// their ratios.
			found = new CategoryNode(id, name, 0L, 0L, parent, position);
			nodes.add(found);
		}
		return found;
	}

	/**
	 * Swaps red and no colour: null becomes budget_start_red, red becomes null, and any other
	 * colour (orange in this class) passes through unchanged.
	 */
	private Integer toggleRedColor(Integer currentColor) {
		if (currentColor == null) {
			return R.color.budget_start_red;
		} else if (currentColor == R.color.budget_start_red) {
			return null;
		}
		return currentColor;
	}


    /**
     * One category in the budget tree. It holds the budgeted totals from the record query
     * (BigDecimal) and the transaction sums from the balance query (long), and it links to its
     * parent so that rows can inherit an ancestor's budget.
     */
    public static class CategoryNode {
        /**
         * Set only for nodes built from budget records. addNodeRows uses it to keep nodes that
         * have no transactions and to render nodes when non-category rows are hidden.
         */
        public boolean hasData = false;
        public final long id;
        public final String name;
        /**
         * Budgeted amounts from columns L10 and M11 of the record query. They are null for nodes
         * created from transactions alone.
         */
        public BigDecimal totalIncome;
        public BigDecimal totalExpense;
        /**
         * Running transaction sums kept as raw longs and turned into BigDecimal with
         * MoneyFormat.fromCents only when rows are drawn.
         */
        public long totalPaid = 0;
        public long totalUnpaid = 0;
        /**
         * Null for top-level nodes. resolveIncome, resolveExpense and addNodeRows climb at most
         * three parents from here.
         */
        public CategoryNode parent;
        /**
         * Primary sort key in loadRows' comparator; the name breaks ties.
         */
        public long position = 0;
        public final ArrayList<CategoryNode> children = new ArrayList<>();

        /**
         * Used for budget-record leaves, which keep the default position 0.
         */
        public CategoryNode(long id, String name, BigDecimal totalIncome, BigDecimal totalExpense, CategoryNode parent) {
            this.id = id;
            this.name = name;
            this.totalIncome = totalIncome;
            this.totalExpense = totalExpense;
            this.parent = parent;
        }

        public CategoryNode(long id, String name, BigDecimal totalIncome, BigDecimal totalExpense, CategoryNode parent, long position) {
            this.id = id;
            this.name = name;
            this.totalIncome = totalIncome;
            this.totalExpense = totalExpense;
            this.parent = parent;
            this.position = position;
        }

        /**
         * Used for nodes discovered from transactions, which start with given paid and unpaid sums
         * and no budget amounts.
         */
        public CategoryNode(long id, String name, long totalPaid, long totalUnpaid, CategoryNode parent, long position) {
            this.id = id;
            this.name = name;
            this.totalPaid = totalPaid;
            this.totalUnpaid = totalUnpaid;
            this.parent = parent;
            this.position = position;
        }


        /**
         * Transaction type 1 goes to totalUnpaid; every other type, including unexpected values,
         * goes to totalPaid.
         */
        public void addAmount(int type, long amount) {
            if (type == 1) {
                totalUnpaid += amount;
            } else {
                totalPaid += amount;
            }

        }

		/**
		 * A null budget counts as empty, so nodes without budget amounts never throw here.
		 */
		public boolean isIncomeEmpty() {
            return totalIncome == null || BigDecimal.ZERO.compareTo(totalIncome) == 0;
        }

		public boolean isExpenseEmpty() {
            return totalExpense == null || BigDecimal.ZERO.compareTo(totalExpense) == 0;
        }

        public boolean isPaidEmpty() {
            return totalPaid == 0L;
        }

        public boolean isUnpaidEmpty() {
            return totalUnpaid == 0L;
        }

		// 2 - only income set, 1 - only expense set, 0 - both set, -1 - none
		public int getKind() {
            // Once the first two tests fail, one empty side implies both are empty, so -1 means no
            // budget at all. Example: income 100 and expense 0 gives 2; income 0 and expense 50
            // gives 1; income 0 and expense null gives -1.
            if (totalIncome != null && BigDecimal.ZERO.compareTo(totalIncome) != 0 && isExpenseEmpty()) {
                return 2;
            }
            if (totalExpense != null && BigDecimal.ZERO.compareTo(totalExpense) != 0 && isIncomeEmpty()) {
                return 1;
            }
            if (isIncomeEmpty() || isExpenseEmpty()) {
                return -1;
            }
            return 0;
        }

		public boolean isExpenseOnly() {
            return getKind() == 1;
        }

		public boolean isIncomeOnly() {
            return getKind() == 2;
        }

        public boolean isMixed() {
            return getKind() == 0;
        }
    }

    /**
     * Emits at most one row for a node in the current pass. Which amount is compared with which
     * budget depends on the node's own kind, on the nearest ancestor's kind and on the card-wide
     * type computed in loadRows. planned selects the totalExpense/unpaid side; otherwise the
     * totalIncome/paid side is used.
     */
    private void addNodeRows(CategoryNode node, int indentLevel, int padding, final String incomeColor, final String expenseColor, boolean planned, int type, boolean progressEnabled) {

        // Nodes with no transactions and no budget record produce nothing in either pass.
        if (node.totalPaid == 0 && node.totalUnpaid == 0 && !node.hasData) {
            return;
        }
        // Transaction-only nodes appear only when non-category rows are enabled.
        if (getShowNonCategories() || node.hasData) {

			BigDecimal budget;
			BigDecimal spent;

			// kind of the nearest ancestor that has one
			int state = -1;
			// The lookup stops at the first ancestor whose kind is non-negative, checks no more
			// than three levels up, and leaves -1 for top-level nodes.
			if (node.parent != null) {
				state = node.parent.getKind();
                if (state < 0 && node.parent.parent != null) {
					state = node.parent.parent.getKind();
                    if (state < 0 && node.parent.parent.parent != null) {
						state = node.parent.parent.parent.getKind();
                    }

				}

			}

			// Paid side for income-only budgets. The amount is paid minus unpaid, compared with
			// the node's own totalIncome, and resolveIncome supplies the ratio base when that
			// budget is absent.
			if (!planned && (node.isIncomeOnly() || state == 2 && !node.isPaidEmpty())) {
                addProgressRow(node, indentLevel, padding,
                        MoneyFormat.fromCents(Long.valueOf(node.totalPaid)).subtract(
                                MoneyFormat.fromCents(Long.valueOf(node.totalUnpaid))),
						node.totalIncome, expenseColor, progressEnabled, planned, resolveIncome(node));
			} else if (planned && (node.isExpenseOnly() || state == 1 && !node.isUnpaidEmpty())) {
                // Planned pass mirror for expense-only budgets: unpaid minus paid against
                // totalExpense.
                addProgressRow(node, indentLevel, padding,
                        MoneyFormat.fromCents(Long.valueOf(node.totalUnpaid)).subtract(
                                MoneyFormat.fromCents(Long.valueOf(node.totalPaid))),
						node.totalExpense, incomeColor, progressEnabled, planned, resolveExpense(node));
            } else if (node.isMixed() || (state == 0 && planned && !node.isUnpaidEmpty()) || (state == 0 && !planned && !node.isPaidEmpty())) {
				// Mixed budgets show gross sums without netting, so the same node yields an unpaid
				// row in the planned pass and a paid row in the other pass.
				if (planned) {
					addProgressRow(node, indentLevel, padding, MoneyFormat.fromCents(Long.valueOf(node.totalUnpaid)),
							node.totalExpense, incomeColor, progressEnabled, planned, resolveExpense(node));
				} else {
					addProgressRow(node, indentLevel, padding, MoneyFormat.fromCents(Long.valueOf(node.totalPaid)),
							node.totalIncome, expenseColor, progressEnabled, planned, resolveIncome(node));
				}

            } else if (getShowNonCategories() && !planned && node.totalPaid != 0 && state < 0 && (type == 2 || (type == 0 && node.isExpenseEmpty()))) {

				// Reached only for rows with no budgeted ancestor. On an income-only card (type 2)
				// or a mixed card with no expense budget on this node, the paid sum is shown
				// against whatever totalIncome holds, possibly null.
				budget = node.totalIncome;
                spent = MoneyFormat.fromCents(Long.valueOf(node.totalPaid));
                // Netting applies only when the card is one-sided. On a mixed card (type 0) the
                // gross paid sum is kept.
                if (type != 0) {
                    spent = spent.subtract(MoneyFormat.fromCents(Long.valueOf(node.totalUnpaid)));
                }
                // A null colour leaves the budget label in the row uncoloured.
                addProgressRow(node, indentLevel, padding, spent, budget, null, progressEnabled, planned, resolveIncome(node));
			} else if (getShowNonCategories() && planned && node.totalUnpaid != 0 && state < 0 && (type == 1 || (type == 0 && node.isIncomeEmpty()))) {
                budget = node.totalExpense;
                spent = MoneyFormat.fromCents(Long.valueOf(node.totalUnpaid));
                if (type != 0) {
                    spent = spent.subtract(MoneyFormat.fromCents(Long.valueOf(node.totalPaid)));
                }
                addProgressRow(node, indentLevel, padding, spent, budget, null, progressEnabled, planned, resolveExpense(node));
            }
        }


    }

    /**
     * Inflates one progress row and appends it to holders. With a positive budget it shows the
     * amount against that budget; without one it shows the bare amount, and the bar length comes
     * from ratioBudget when that is positive. Colour flows through barColor: the budget checks may
     * set red, the pace check may override it with orange, and planned rows finally pass through
     * toggleRedColor.
     */
    private void addProgressRow(CategoryNode node, int indentLevel, int padding, BigDecimal amount, BigDecimal budget, String color, boolean progressEnabled, final boolean planned, BigDecimal ratioBudget) {
        String leg = "";
        String secondLeg = "";
        Integer barColor = planned && progressEnabled ? R.color.budget_start_red : null; // leave null unless planned and progress is enabled
        // The default full bar applies when there is no positive budget and amount is positive but
        // ratioBudget is missing or not positive.
        int progress = 100;

		// The percentage path is used only for a strictly positive budget, which also rules out
		// dividing by zero.
		if (budget != null && BigDecimal.ZERO.compareTo(budget) < 0) {
			// The division is rounded to five decimals and then scaled. Example: amount 75 and
			// budget 100 give 0.75000 × 100 = 75.00000, so progress is 75 and delta is 25.
			BigDecimal percents = amount.divide(budget, 5, BigDecimal.ROUND_HALF_UP).multiply(
                    new BigDecimal(100));
            progress = percents.intValue();
			BigDecimal delta = budget.subtract(amount);
            // Reaching the budget exactly already counts as exceeded in the planned pass. In the
            // other pass only going over it does. Example: amount 100 against budget 100 turns red
            // only when planned.
            if ((planned && delta.compareTo(BigDecimal.ZERO) <= 0)
                    || (!planned && delta.compareTo(BigDecimal.ZERO) < 0)) {
                // With exceeding hidden, the remaining part shows 0 instead of a negative overrun.
                if (!getShowExceeding()) {
                    delta = BigDecimal.ZERO;
                }
                barColor = R.color.budget_start_red;
            }
            // Only the one-line layout with percents on shows the percentage alone. Every other
            // combination shows amount and remainder in leg, and the whole-number percentage in
            // secondLeg, which appears only in the two-line layout.
            if (getShowPercents() && getAmountInOneLine()) {
				leg = MoneyFormat.formatMoneyAmount(percents) + "%";
            } else {
				secondLeg = MoneyFormat.formatWhole(percents) + "%";
                leg = MoneyFormat.formatMoneyAmount(amount) + (getAmountInOneLine() ? "/"
                        : " / ") + MoneyFormat.formatMoneyAmount(delta);
            }

		} else {
            // Without a usable budget, a zero or negative amount leaves the bar empty.
            if (BigDecimal.ZERO.compareTo(amount) < 0) {
                // ratioBudget is the inherited budget from resolveIncome or resolveExpense.
                // Example: amount 30 with inherited 120 gives progress 25.
                if (ratioBudget != null && BigDecimal.ZERO.compareTo(ratioBudget) < 0) {
                    BigDecimal percents = amount.divide(ratioBudget, 5, BigDecimal.ROUND_HALF_UP)
                            .multiply(new BigDecimal(100));
                    progress = percents.intValue();
                }
            } else {
                progress = 0;
            }
            // Rows without their own positive budget always start red; the pace check or the
            // planned toggle may change that.
            barColor = R.color.budget_start_red;
			leg = MoneyFormat.formatMoneyAmount(amount);
        }

        // Copied into finals so the long-click listener created below can use them.
        final long i = node.id;
        final String name = node.name;

        // Indent levels 2 to 4 are marked with one to three dashes; level 1 and any other level
        // get no prefix.
        String nameLeg = "";
        if (indentLevel == 2) {
            nameLeg = "- ";
        } else if (indentLevel == 3) {
            nameLeg = "-- ";
        } else if (indentLevel == 4) {
            nameLeg = "--- ";
        }

        LayoutInflater inflater = host.getLayoutInflater(null);

		final View rowView = inflater.inflate(R.layout.dashboard_card_progress_row, null);

		// The budget text is the node's own budget, not ratioBudget, so rows that inherit their
		// ratio still show their own possibly empty budget.
		String sod = MoneyFormat.formatMoneyAmount(budget);
		String amd = color != null ? AppUtils.colorizeHtml(color, sod)
                : sod;

        TextView nameView = (TextView) rowView.findViewById(R.id.left_part);
        // The label is built as HTML so the colorized budget markup renders; a node without a name
        // shows a dashed placeholder.
        nameView.setText(AppUtils.fromHtml((node.name == null ? " - - - - - " : nameLeg + node.name) + " (" + amd + ")"));

        // One-line layout uses only right_part. The two-line layout moves leg to right_part_2 and
        // puts the percentage in right_part.
        if (getAmountInOneLine()) {
            TextView valueTo = (TextView) rowView.findViewById(R.id.right_part);
			valueTo.setText(leg);
        } else {
            TextView valueTo = (TextView) rowView.findViewById(R.id.right_part_2);
            valueTo.setText(leg);
            valueTo.setVisibility(View.VISIBLE);

            valueTo = (TextView) rowView.findViewById(R.id.right_part);
            valueTo.setText(secondLeg);
            valueTo.setVisibility(View.VISIBLE);

			rowView.findViewById(R.id.left_part_2).setVisibility(View.VISIBLE); // second label
		}

		// The elapsed span is capped at the period end, so the pace of a finished period uses its
		// full length.
		long end = Math.min(periodEnd, System.currentTimeMillis());
		long daysSpent = AppUtils.daysBetween(periodStart, end);
		BigDecimal keepPace = BigDecimal.ZERO; // pace
		if (daysSpent > 0) {
			// keepPace is the current daily rate. It stays 0 when no whole day has elapsed
			// according to AppUtils.daysBetween, which avoids dividing by zero.
			keepPace = amount.divide(BigDecimal.valueOf(daysSpent), 3, RoundingMode.HALF_UP);
		}

		// Remaining days are the full period length minus elapsed days, so the value is 0 or less
		// once the period is over.
		long daysLeft = AppUtils.daysBetween(periodStart, periodEnd) - daysSpent;
		BigDecimal maxPace = BigDecimal.ZERO; // pace

		// maxPace is the daily rate that would use up the rest of the budget. It stays 0 when no
		// days remain, no budget exists, or the amount has already reached the budget.
		if (daysLeft > 0 && budget != null && amount.compareTo(budget) < 0) {
			maxPace = budget.subtract(amount);
			maxPace = maxPace.divide(BigDecimal.valueOf(daysLeft), 3, RoundingMode.HALF_UP);
		}

        // Orange marks an off-pace row, but only while progress colouring is enabled. Example:
        // budget 300, amount 150, 10 of 30 days spent gives keepPace 15 and maxPace 7.5. An
        // unplanned row turns orange because 7.5 is less than 15; a planned row would need
        // keepPace below maxPace.
        if ((progressEnabled && ((!planned && maxPace.compareTo(keepPace) < 0) || (planned && keepPace.compareTo(maxPace) < 0))) && (maxPace.compareTo(BigDecimal.ZERO) > 0 || (!planned && budget != null && budget.compareTo(amount) == 0))) {
            barColor = R.color.budget_start_orange;
        }

        if (getShowPace()) {
            TextView details = (TextView) rowView.findViewById(R.id.details);
            details.setVisibility(View.VISIBLE);
            // Shows the current daily pace and the suggested maximum, both formatted as money
            // amounts, and adds bottom and right padding.
            details.setText(host.getString(R.string.pace_lbl) + " " + MoneyFormat.formatMoneyAmount(keepPace) + " " + host.getString(R.string.per_day_txt) + ", " + host.getString(R.string.suggested_txt) + " " + MoneyFormat.formatMoneyAmount(maxPace));
			details.setPadding(0, 0, padding, padding);
        }

        if (isShowProgress()) {
            if (planned) {
                // In the planned pass red and no colour swap meaning, while orange is left as it
                // is.
                barColor = toggleRedColor(barColor);
            }
            showBudgetProgress((ProgressBar) rowView.findViewById(R.id.budget_progress), progress, barColor, null);
        } else {
            rowView.findViewById(R.id.budget_progress).setVisibility(View.GONE);
        }

        // A long click opens the journal list filtered to this node. The node id and name and the
        // card's filter values travel in the generic fields of a MoneyRecord.
        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                com.beldetec.money.util.MoneyRecord record = new com.beldetec.money.util.MoneyRecord();
                record.version = i;
                record.tag = name;
                record.time = parentId;
                record.type = parentName;
                record.count = subId;
                record.uuid = subName;
				record.accountId = categoryId;
				record.categoryName = categoryName;
				record.targetId = periodStart;
				record.position = periodEnd;
                // Set on every record this listener sends to JournalListFragment.
                record.isHidden = true;
                host.getMainActivity().replaceFragmentWithListener(JournalListFragment.class, true, record);

                return true;
            }
        });
        // Rows are kept as CardRow holders in creation order; loadRows reads the last one to pad
        // it between passes.
        holders.add(new CardRow(rowView));

        // holders was cleared in loadRows, so a size of 1 right after adding means this is the
        // card's first row, and its top padding is tripled.
        if (holders.size() == 1) {
            rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop() * 3, rowView.getPaddingRight(), rowView.getPaddingBottom());
        }
    }

	/**
	 * Each preference holds a list of budget ids. setFlag true removes this budget and false adds
	 * it, without duplicating an existing entry. The getters decide whether presence in the list
	 * means on or off.
	 */
	private void updateFlag(String preference, boolean setFlag) {
        String current = BaseActivity.getDefaultPrefs().getString(preference, "");
		List<String> reports = host.splitKeys(current);
		List<String> cleaned = new ArrayList<String>();
		// The stored list is rebuilt from scratch. Ids missing from validKeys are discarded here
		// before this budget's entry is changed.
		for (String key : reports) {
            if (validKeys.contains(key)) {
                cleaned.add(key);
            }
        }

        if (setFlag) {
            if (cleaned.contains(budgetId)) {
                cleaned.remove(budgetId);
            }
        } else {
            if (!cleaned.contains(budgetId)) {
                cleaned.add(budgetId);
            }
        }

		// apply writes asynchronously. The cached Boolean field already holds the new value, so
		// the redraw does not depend on the write.
		BaseActivity.getDefaultPrefs().edit().putString(preference, host.join(cleaned)).apply();
    }

    /**
     * Sorts every level in place, to a depth of four. Children are sorted before their parents'
     * lists, and the top-level list is sorted last.
     */
    private void sortNodes(ArrayList<CategoryNode> data, Comparator<CategoryNode> comparator) {
        for (CategoryNode node : data) {
            for (CategoryNode child : node.children) {
                for (CategoryNode level3 : child.children) {
                    Collections.sort(level3.children, comparator);
                }
                Collections.sort(child.children, comparator);
            }
            Collections.sort(node.children, comparator);
        }
        Collections.sort(data, comparator);
    }

	/**
	 * Returns the node's own expense budget if it is non-empty. Otherwise it returns the first
	 * non-empty one among up to three ancestors, or the last one examined, which may be zero or
	 * null.
	 */
	private BigDecimal resolveExpense(CategoryNode node) {
        BigDecimal budget = node.totalExpense;
        if (node.parent != null) {
            if (node.isExpenseEmpty()) { // fall back to the nearest ancestor that has an expense budget
                budget = node.parent.totalExpense;
                if (node.parent.isExpenseEmpty() && node.parent.parent != null) {
                    budget = node.parent.parent.totalExpense;
					if (node.parent.parent.isExpenseEmpty() && node.parent.parent.parent != null) {
						budget = node.parent.parent.parent.totalExpense;
                    }
                }
            }
        }
        return budget;
	}

	/**
	 * Income-side counterpart of resolveExpense, used as the ratio base for paid rows.
	 */
	private BigDecimal resolveIncome(CategoryNode node) {
		BigDecimal budget = node.totalIncome;
		if (node.parent != null) {
            if (node.isIncomeEmpty()) { // fall back to the nearest ancestor that has an income budget
                budget = node.parent.totalIncome;
                if (node.parent.isIncomeEmpty() && node.parent.parent != null) {
                    budget = node.parent.parent.totalIncome;
                    if (node.parent.parent.isIncomeEmpty() && node.parent.parent.parent != null) {
						budget = node.parent.parent.parent.totalIncome;
                    }
                }
            }
		}
        return budget;

	}

    /**
     * Static so that the card type key can be read without an instance; getCardId returns the same
     * value.
     */
    public static String getCardKey() {
        return "G7";
    }

	/**
	 * Percents are on unless this budget's id is listed under B3; the result is cached in
	 * showPercents.
	 */
	private boolean getShowPercents() {
        if (showPercents == null) {
			String lines = BaseActivity.getDefaultPrefs().getString("B3", "");
			List<String> reports = host.splitKeys(lines);
            showPercents = !reports.contains(budgetId);
        }
        return showPercents;
    }

    /**
     * Any exception from loading is passed to reportError instead of propagating.
     */
    @Override
    public void refresh() {
        try {
            loadRows();
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public void buildMenu(Menu menu) {
        // Edit and copy come first; the option toggles go into a submenu.
        menu.add(0, R.id.dash_card_budget_edit, 0, host.getString(R.string.popup_edit));
        menu.add(0, R.id.dash_card_budget_copy, 0, host.getString(R.string.popup_copy));
        Menu options = menu.addSubMenu(host.getString(R.string.popup_budget));
        // Each label names the action a tap would perform, so it shows the opposite of the current
        // state.
        options.add(0, R.id.dash_card_budget_show_progress, 0, isShowProgress() ? host.getString(R.string.popup_hide_progress)
                : host.getString(R.string.popup_show_progress));
        options.add(0, R.id.dash_card_budget_show_percent, 0, getShowPercents() ? host.getString(R.string.popup_show_amounts)
                : host.getString(R.string.popup_show_percents));
        options.add(0, R.id.dash_card_budget_show_exceeding, 0, getShowExceeding() ? host.getString(R.string.popup_hide_exceeding)
                : host.getString(R.string.popup_show_exceeding));
        options.add(0, R.id.dash_card_budget_include_non_categories, 0, getIncludeNonCategories() ? host.getString(R.string.popup_budget_include_only_plan)
                : host.getString(R.string.popup_budget_include_non_categories));
        options.add(0, R.id.dash_card_budget_show_non_categories, 0, getShowNonCategories() ? host.getString(R.string.popup_budget_show_only_plan)
                : host.getString(R.string.popup_budget_show_non_categories));
        options.add(0, R.id.dash_card_budget_include_transfers, 0, getIncludeTransfers() ? host.getString(R.string.popup_budget_exclude_transfers)
                : host.getString(R.string.popup_budget_include_transfers));
        options.add(0, R.id.dash_card_budget_include_transfers_to, 0, getIncludeTransfersTo() ? host.getString(R.string.popup_budget_exclude_transfers_to)
                : host.getString(R.string.popup_budget_include_transfers_to));
		options.add(0, R.id.dash_card_budget_show_pace, 0, getShowPace() ? host.getString(R.string.popup_hide_pace)
                : host.getString(R.string.popup_show_pace));
		options.add(0, R.id.dash_card_budget_amount_in_one_line, 0, getAmountInOneLine() ? host.getString(R.string.popup_amount_in_two_lines)
				: host.getString(R.string.popup_amount_in_one_line));
	}

    @Override
    public boolean onMenuItemSelected(int id) {
        if (id == R.id.dash_card_budget_edit) {
			com.beldetec.money.util.MoneyRecord record = new com.beldetec.money.util.MoneyRecord();
            // Long.valueOf throws NumberFormatException if budgetId is not numeric.
            record.id = Long.valueOf(budgetId);
            MainActivity main = host.getMainActivity();
			main.openFragmentWithTransitions(BudgetDocumentFragment.class, true, record,
                    false, null);
            return true;
        }
        if (id == R.id.dash_card_budget_copy) {
			com.beldetec.money.util.MoneyRecord record = new com.beldetec.money.util.MoneyRecord();
            record.id = Long.valueOf(budgetId);
            // The copy action differs from edit only by isSynced being set on the record passed to
            // the editor.
            record.isSynced = true;
            MainActivity main = host.getMainActivity();
			main.openFragmentWithTransitions(BudgetDocumentFragment.class, true, record,
                    false, null);
            return true;
        }
        if (id == R.id.dash_card_budget_show_percent) {
            showPercents = !getShowPercents();
			updateFlag("B3", showPercents);
            host.markChanged(this);
            return true;
        }
		if (id == R.id.dash_card_budget_show_pace) {
            showPace = !getShowPace();
			updateFlag("B40", showPace);
            host.markChanged(this);
            return true;
        }
		if (id == R.id.dash_card_budget_show_exceeding) {
            showExceeding = !getShowExceeding();
			updateFlag("I58", showExceeding);
			host.markChanged(this);
            return true;
        }
		if (id == R.id.dash_card_budget_amount_in_one_line) {
            amountInOneLine = !getAmountInOneLine();
			updateFlag("B44", amountInOneLine);
            host.markChanged(this);
            return true;
        }

		if (id == R.id.dash_card_budget_show_non_categories) {
            showNonCategories = !getShowNonCategories();
			// This preference lists budgets that show non-category rows, so the flag is passed
			// inverted: when showing, setFlag is false and the id is added.
			updateFlag("S94", !showNonCategories);
            host.markChanged(this);
            return true;
        }

		if (id == R.id.dash_card_budget_include_transfers) {
            includeTransfers = !getIncludeTransfers();
			// The transfer options use the same inverted polarity, since their getters treat
			// presence in the list as enabled.
			updateFlag("S96", !includeTransfers);
            host.markChanged(this);
            return true;
        }

		if (id == R.id.dash_card_budget_include_transfers_to) {
            includeTransfersTo = !getIncludeTransfersTo();
			updateFlag("I55", !includeTransfersTo);
			host.markChanged(this);
            return true;
        }
		if (id == R.id.dash_card_budget_include_non_categories) {
            includeNonCategories = !getIncludeNonCategories();
			// B4 lists budgets that exclude non-category amounts, so the flag is passed as is.
			updateFlag("B4", includeNonCategories);
            host.markChanged(this);
            return true;
        }
        if (id == R.id.dash_card_budget_show_progress) {
            showProgress = !isShowProgress();
			updateFlag("B2", showProgress);
            host.markChanged(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public String getCardId() {
        return getCardKey();
    }

    /**
     * Progress bars show by default; listing the budget under B2 hides them.
     */
    public boolean isShowProgress() {
        if (showProgress == null) {
			String lines = BaseActivity.getDefaultPrefs().getString("B2", "");
			List<String> reports = host.splitKeys(lines);
            showProgress = !reports.contains(budgetId);
        }
        return showProgress;
    }

	/**
	 * Unlike most options, non-category rows are off by default and enabled by listing the budget
	 * under S94. Read during tree building, so a toggle changes which nodes findOrAddChild
	 * creates.
	 */
	public boolean getShowNonCategories() {
        if (showNonCategories == null) {
			String lines = BaseActivity.getDefaultPrefs().getString("S94", "");
			List<String> reports = host.splitKeys(lines);
            showNonCategories = reports.contains(budgetId);
        }
        return showNonCategories;
    }

	public boolean getShowPace() {
        if (showPace == null) {
			String lines = BaseActivity.getDefaultPrefs().getString("B40", "");
			List<String> reports = host.splitKeys(lines);
            showPace = !reports.contains(budgetId);
        }
        return showPace;
    }

	public boolean getShowExceeding() {
        if (showExceeding == null) {
			String lines = BaseActivity.getDefaultPrefs().getString("I58", "");
			List<String> reports = host.splitKeys(lines);
            showExceeding = !reports.contains(budgetId);
        }
        return showExceeding;
    }

	/**
	 * Off by default; enabled when the budget id is listed under S96. The value is passed to the
	 * balance query.
	 */
	public boolean getIncludeTransfers() {
        if (includeTransfers == null) {
			String lines = BaseActivity.getDefaultPrefs().getString("S96", "");
			List<String> reports = host.splitKeys(lines);
            includeTransfers = reports.contains(budgetId);
        }
        return includeTransfers;
    }

	/**
	 * Off by default; enabled when listed under I55, and also passed to the balance query.
	 */
	public boolean getIncludeTransfersTo() {
        if (includeTransfersTo == null) {
			String lines = BaseActivity.getDefaultPrefs().getString("I55", "");
			List<String> reports = host.splitKeys(lines);
            includeTransfersTo = reports.contains(budgetId);
        }
        return includeTransfersTo;
    }

	/**
	 * On by default; listing the budget under B44 switches to the two-line layout.
	 */
	public boolean getAmountInOneLine() {
        if (amountInOneLine == null) {
			String lines = BaseActivity.getDefaultPrefs().getString("B44", "");
			List<String> reports = host.splitKeys(lines);
            amountInOneLine = !reports.contains(budgetId);
        }
        return amountInOneLine;
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    /**
     * Rebuilds the card from the database. First budget records create the tree, then transactions
     * add sums to it. The tree is sorted, rows come from a planned pass and then an unplanned
     * pass, and finally the summary items are appended. The record query must run first, because
     * transaction lookups find budgeted nodes in the tree it builds.
     */
    public void loadRows() {
            // Both lists are emptied so repeated refreshes do not stack rows.
            items.clear();
            holders.clear();

            // load records
            Cursor recordCursor = HandyApplication
                    .getDatabase()
                    .getReadableDatabase()
                    .rawQuery(ReportQueries.buildRecordSelect(host.isSmartGridEnabled()), new String[]{String.valueOf(budgetId)});

            // Top-level nodes of the tree. With smart grid on, the top level is the highest
            // category level the record carries, and each deeper level hangs below it.
            ArrayList<CategoryNode> records = new ArrayList<CategoryNode>();
            if (recordCursor != null) {
                try {
                    // An empty result leaves records empty, and the transaction pass then creates
                    // nodes only when non-category rows are shown.
                    if (recordCursor.getCount() > 0) {
                        while (recordCursor.moveToNext()) {
                            String rootName = recordCursor.getString(recordCursor
                                    .getColumnIndex("C27"));
							long rootId = recordCursor.getLong(recordCursor
                                    .getColumnIndex("C26"));
							// Unparsable amounts become zero and do not abort the row.
							BigDecimal amountReal = MoneyFormat.parseAmountOrZero(recordCursor.getString(recordCursor
                                    .getColumnIndex("L10")));
							BigDecimal valueReal = MoneyFormat.parseAmountOrZero(recordCursor.getString(recordCursor
                                    .getColumnIndex("M11")));
                            long position = recordCursor.getLong(recordCursor
                                    .getColumnIndex("M30"));

							// Records with both budget amounts zero are dropped, so they never
							// create nodes or set hasData.
							if (BigDecimal.ZERO.compareTo(amountReal) == 0 && BigDecimal.ZERO.compareTo(valueReal) == 0) {
								continue;
                            }

                            CategoryNode node;
                            if (host.isSmartGridEnabled()) {
                                String level3Name = recordCursor.getString(recordCursor
                                        .getColumnIndex("C30"));
                                long level3Id = recordCursor.getLong(recordCursor
                                        .getColumnIndex("C36"));

                                String level2Name = recordCursor.getString(recordCursor
                                        .getColumnIndex("C29"));
                                long level2Id = recordCursor.getLong(recordCursor
                                        .getColumnIndex("C35"));

                                String level1Name = recordCursor.getString(recordCursor
                                        .getColumnIndex("C28"));
                                long level1Id = recordCursor.getLong(recordCursor
                                        .getColumnIndex("C34"));
                                // Level nodes are built with zero budgets. Only the leaf created
                                // below carries this record's amounts.
                                if (level3Id == 0 && level2Id == 0 && level1Id > 0) { // budget amount is for category level 1
                                    CategoryNode categoryLevel1 = findOrAddNode(level1Id, level1Name, records, position);
                                    categoryLevel1.hasData = true;
                                    // The leaf is appended without a lookup, so each record row
                                    // becomes its own child of categoryLevel1.
                                    node = new CategoryNode(rootId, rootName,
                                            amountReal, valueReal, categoryLevel1);
                                    node.hasData = true;
                                    categoryLevel1.children.add(node);
                                } else if (level3Id == 0 && level2Id > 0 && level1Id > 0) { // budget amount is for category level 2
                                    // For a two-level record, the level-2 category sits at the top
                                    // and the level-1 category is nested under it.
                                    CategoryNode categoryLevel2 = findOrAddNode(level2Id, level2Name, records, position);
                                    CategoryNode categoryLevel1 = findOrAddNode(level1Id, level1Name, categoryLevel2.children, position);
                                    categoryLevel2.hasData = true;
                                    categoryLevel1.hasData = true;
                                    node = new CategoryNode(rootId, rootName,
                                            amountReal, valueReal, categoryLevel1);
                                    node.hasData = true;
                                    categoryLevel1.children.add(node);
                                } else if (level3Id > 0 && level2Id > 0 && level1Id > 0) { // budget amount is for category level 3
                                    // For a three-level record, levels are nested from level 3 at
                                    // the top down to level 1, and the leaf hangs under level 1.
                                    CategoryNode categoryLevel3 = findOrAddNode(level3Id, level3Name, records, position);
                                    CategoryNode categoryLevel2 = findOrAddNode(level2Id, level2Name, categoryLevel3.children, position);
                                    CategoryNode categoryLevel1 = findOrAddNode(level1Id, level1Name, categoryLevel2.children, position);

                                    categoryLevel3.hasData = true;
                                    categoryLevel2.hasData = true;
                                    categoryLevel1.hasData = true;

                                    node = new CategoryNode(rootId, rootName,
                                            amountReal, valueReal, categoryLevel1);
                                    node.hasData = true;
                                    categoryLevel1.children.add(node);
                                } else { // budget is for category without leveling
                                    // Records with no usable level ids are merged by rootId at the
                                    // top, so several rows for one category add up their amounts.
                                    node = findOrAddNode(rootId, rootName, records, position);
                                    node.totalIncome = node.totalIncome.add(amountReal);
                                    node.totalExpense = node.totalExpense
                                            .add(valueReal);
                                    node.hasData = true;
                                }
                            } else {
                                // Without the smart grid, all records merge by rootId into a flat
                                // list.
                                node = findOrAddNode(rootId, rootName, records, position);
                                node.totalIncome = node.totalIncome.add(amountReal);
                                node.totalExpense = node.totalExpense
                                        .add(valueReal);
                                node.hasData = true;
                            }

                        }

                    }
                } catch (Exception e) {
                    // An error stops reading records, but the cursor is still closed and the
                    // partial tree is used below.
                    reportError(e);
                } finally {
                    if (recordCursor != null) {
                        recordCursor.close();
                    }
                }
            }
            String filter = null;
            // A positive parentId limits transactions to the ids from loadProjectIds, handed to the
            // query as SQL text.
            if (parentId > 0) {
				ArraySet<Long> goals = host
                        .loadProjectIds(parentId, 3);
				filter = host.idListToSql(goals);
            }
            // Both preference values are cast to Long, so they must be stored as longs when
            // present.
            Map<String, ?> prefs = host.getMainActivity().getAllAppPrefs();
            // True only after a restart, when K54 is set and this card's userId matches K54 but
            // not K6. The value is passed to the balance query.
            boolean settingsWorkAround = host.getMainActivity().isRestarted()
                    && prefs.get("K54") != null
                    && userId != (Long) prefs.get("K6")
                    && userId == (Long) prefs.get("K54");

            // load transactions
            Cursor transactionCursor = HandyApplication
                    .getDatabase()
                    .getReadableDatabase()
					.rawQuery(ReportQueries.buildBalanceSummary(periodStart, periodEnd, parentId, host.isSmartGridEnabled(), filter, categoryId, getIncludeTransfers(), getIncludeTransfersTo(), settingsWorkAround, subId),
                            new String[0]);

            // Transactions never create budget amounts. They only add sums to existing nodes, or
            // to new ones when non-category rows are on.
            if (transactionCursor != null) {
                try {
                    if (transactionCursor.getCount() > 0) {
                        while (transactionCursor.moveToNext()) {
                            String rootName = transactionCursor.getString(transactionCursor
                                    .getColumnIndex("C27"));
                            long rootId = transactionCursor.getLong(transactionCursor
                                    .getColumnIndex("C26"));
                            // Read as a raw long and fed to addAmount. The C74 type then decides
                            // paid or unpaid.
                            long amount = transactionCursor.getLong(transactionCursor
                                    .getColumnIndex("L10"));
                            int type = transactionCursor.getInt(transactionCursor
                                    .getColumnIndex("C74"));
                            long position = transactionCursor.getLong(transactionCursor
                                    .getColumnIndex("M30"));

                            CategoryNode node;
                            // Walks the tree top-down the same way the records built it. The sum
                            // goes to the leaf and to every level above it. When the leaf is
                            // missing and includeNonCategories is on, only the levels that were
                            // found get it.
                            if (host.isSmartGridEnabled()) {
                                String level3Name = transactionCursor.getString(transactionCursor
                                        .getColumnIndex("C30"));
                                long level3Id = transactionCursor.getLong(transactionCursor
                                        .getColumnIndex("C36"));

                                String level2Name = transactionCursor.getString(transactionCursor
                                        .getColumnIndex("C29"));
                                long level2Id = transactionCursor.getLong(transactionCursor
                                        .getColumnIndex("C35"));

                                String level1Name = transactionCursor.getString(transactionCursor
                                        .getColumnIndex("C28"));
                                long level1Id = transactionCursor.getLong(transactionCursor
                                        .getColumnIndex("C34"));
                                if (level3Id == 0 && level2Id == 0 && level1Id > 0) {
                                    // Level-1 categories are looked up only in the top-level list,
                                    // which holds them only for one-level records.
                                    CategoryNode categoryLevel1 = findOrAddChild(level1Id, level1Name, records, null, position);
                                    if (categoryLevel1 != null) { // budget amount is for category level 1
                                        node = findOrAddChild(rootId, rootName, categoryLevel1.children, categoryLevel1, position);
                                        if (node != null) {
                                            node.addAmount(type, amount);
                                            categoryLevel1.addAmount(type, amount);
                                        } else if (getIncludeNonCategories()) {
                                            categoryLevel1.addAmount(type, amount);
                                        }
                                    }
                                } else if (level3Id == 0 && level2Id > 0 && level1Id > 0) {
                                    // Two-level transactions start from the level-2 node at the
                                    // top, matching how two-level records were nested.
                                    CategoryNode categoryLevel2 = findOrAddChild(level2Id, level2Name, records, null, position);
                                    if (categoryLevel2 != null) {
                                        CategoryNode categoryLevel1 = findOrAddChild(level1Id, level1Name, categoryLevel2.children, categoryLevel2, position); // budget amount is for category level 2
                                        if (categoryLevel1 != null) {
                                            node = findOrAddChild(rootId, rootName, categoryLevel1.children, categoryLevel1, position);
                                            if (node != null) {
                                                node.addAmount(type, amount);
                                                categoryLevel1.addAmount(type, amount);
                                                categoryLevel2.addAmount(type, amount);
                                            } else if (getIncludeNonCategories()) {
                                                categoryLevel1.addAmount(type, amount);
                                                categoryLevel2.addAmount(type, amount);
                                            }
                                        } else if (getIncludeNonCategories()) {
                                            categoryLevel2.addAmount(type, amount);
                                        }
                                    }
                                } else if (level3Id > 0 && level2Id > 0 && level1Id > 0) {
                                    // Three-level transactions start at the level-3 node. When a
                                    // lower level is missing, only the levels above it receive the
                                    // amount, and only with non-categories included.
                                    CategoryNode categoryLevel3 = findOrAddChild(level3Id, level3Name, records, null, position);
                                    if (categoryLevel3 != null) { // budget amount is for category level 3
                                        CategoryNode categoryLevel2 = findOrAddChild(level2Id, level2Name, categoryLevel3.children, categoryLevel3, position);
                                        if (categoryLevel2 != null) {
                                            CategoryNode categoryLevel1 = findOrAddChild(level1Id, level1Name, categoryLevel2.children, categoryLevel2, position);
                                            if (categoryLevel1 != null) {
                                                node = findOrAddChild(rootId, rootName, categoryLevel1.children, categoryLevel1, position);
                                                if (node != null) {
                                                    node.addAmount(type, amount);
                                                    categoryLevel1.addAmount(type, amount);
                                                    categoryLevel2.addAmount(type, amount);
                                                    categoryLevel3.addAmount(type, amount);
                                                } else if (getIncludeNonCategories()) {
                                                    categoryLevel1.addAmount(type, amount);
                                                    categoryLevel2.addAmount(type, amount);
                                                    categoryLevel3.addAmount(type, amount);
                                                }
                                            } else if (getIncludeNonCategories()) {
                                                categoryLevel2.addAmount(type, amount);
                                                categoryLevel3.addAmount(type, amount);
                                            }
                                        } else if (getIncludeNonCategories()) {
                                            categoryLevel3.addAmount(type, amount);
                                        }
                                    }

                                } else {
                                    // Transactions without usable level ids fall back to a
                                    // top-level lookup by rootId.
                                    node = findOrAddChild(rootId, rootName, records, null, position);
                                    if (node != null) {
                                        node.addAmount(type, amount);
                                    }
                                }
                            } else {
                                node = findOrAddChild(rootId, rootName, records, null, position);
                                if (node != null) {
                                    node.addAmount(type, amount);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // As with records, an error ends reading but keeps the sums gathered so far.
                    reportError(e);
                } finally {
                    if (transactionCursor != null) {
                        transactionCursor.close();
                    }
                }
            }

            // Raw Comparator whose compare casts to CategoryNode, so only nodes may be sorted with
            // it.
            sortNodes(records, new Comparator() {
                public int compareNodes(CategoryNode n1, CategoryNode n2) {
                    if (n1.position > n2.position) {
                        return 1;
                    } else if (n1.position < n2.position) {
                        return -1;
                    } else if (n1.name != null && n2.name != null) {
                        return n1.name.compareTo(n2.name);
                    }
                    return 0;
                }

                @Override
                public int compare(Object object1, Object object2) {
                    return compareNodes(((CategoryNode) object1),
                            (CategoryNode) object2);
                }

        });

            // An 8 dp margin used for detail padding and for the gap after the planned pass.
            int margin = AppUtils.dpToPx(8);
            // Theme colours are turned into hex strings for the HTML colour markup used in rows
            // and summary titles.
            final String incomeColor = ColorPickerBox.toHex(AppUtils.getThemeColor(
                    host.getMainActivity(), R.attr.handyIncomeColor));

            final String expenseColor = ColorPickerBox.toHex(AppUtils.getThemeColor(
                    host.getMainActivity(), R.attr.handyExpenseColor));

			// Only top-level nodes are summed. totalBudget collects totalIncome and totalProgress
			// collects totalExpense.
			BigDecimal totalBudget = BigDecimal.ZERO;
		    BigDecimal totalProgress = BigDecimal.ZERO;
		    for (CategoryNode n : records) {
		        if (n.totalIncome != null) {
		            totalBudget = totalBudget.add(n.totalIncome);
		        }
		        if (n.totalExpense != null) {
		            totalProgress = totalProgress.add(n.totalExpense);
		        }
		    }

		    int type = 0; // 2 - only totalBudget set, 1 - only totalProgress set, 0 - mixed
		    // The default balance is expense minus income. Example: income 500 and expense 800
		    // give type 0 and balance 300.
		    BigDecimal totalBalance = totalProgress.subtract(totalBudget);

			// Example: income 500 and expense 0 give type 2 and balance 500; income 0 and expense
			// 800 give type 1 and balance 800.
			if (totalBudget != null && BigDecimal.ZERO.compareTo(totalBudget) != 0
					&& (totalProgress == null || BigDecimal.ZERO.compareTo(totalProgress) == 0)) {
		        type = 2;
		        totalBalance = totalBudget.subtract(totalProgress);
			} else if (totalProgress != null && BigDecimal.ZERO.compareTo(totalProgress) != 0 && (totalBudget == null || BigDecimal.ZERO.compareTo(totalBudget) == 0)) {
		        type = 1;
		    }

		    // Transaction sums from top-level nodes are combined according to each node's budget
		    // shape.
		    long totalPaid= 0;
		    long totalUnpaid = 0;

		    for (CategoryNode data : records) {
		        // A one-sided income node adds its net paid sum. Example: paid 6000, unpaid 1000
		        // adds 5000 here and nothing to totalUnpaid. A node with both budgets adds gross
		        // sums to both totals; one with neither budget adds raw sums to both.
		        if (data.totalIncome != null && BigDecimal.ZERO.compareTo(data.totalIncome) != 0) {
		            if (data.totalExpense != null && BigDecimal.ZERO.compareTo(data.totalExpense) != 0) {
		                totalPaid += data.totalPaid;
		            } else {
		                totalPaid += data.totalPaid - data.totalUnpaid;
		            }
				} else if (data.totalExpense == null || BigDecimal.ZERO.compareTo(data.totalExpense) == 0) {
		            totalPaid += data.totalPaid;
		        }

				// Unpaid-side mirror of the rule above: an expense-only node adds unpaid minus
				// paid and contributes nothing to totalPaid.
				if (data.totalExpense != null && BigDecimal.ZERO.compareTo(data.totalExpense) != 0) {
		            if (data.totalIncome != null && BigDecimal.ZERO.compareTo(data.totalIncome) != 0) {
		                totalUnpaid += data.totalUnpaid;
		            } else {
		                totalUnpaid += data.totalUnpaid - data.totalPaid;
		            }
				} else if (data.totalIncome == null || BigDecimal.ZERO.compareTo(data.totalIncome) == 0) {
		            totalUnpaid += data.totalUnpaid;
		        }

		    }
		    // Overall progress counts in the direction of the balance: unpaid minus paid, reversed
		    // on an income-only card.
		    long totalSummaryProgress = totalUnpaid - totalPaid;
		    if (type == 2) {
		        totalSummaryProgress = totalPaid - totalUnpaid;
		    }
			// Red and orange progress colouring applies only while the period end is not in the
			// past.
			boolean progressEnabled = periodEnd >= System.currentTimeMillis();
			// The first pass draws the planned (expense and unpaid) side of every node.
			boolean planned = true;

		    // first pass: planned rows
		    for (CategoryNode record : records) {

		        // Nodes are visited depth-first to four levels; addNodeRows decides whether each
		        // produces a row.
		        addNodeRows(record, 1, margin, incomeColor, expenseColor, planned, type, progressEnabled);
		        if (record.children.size() > 0) {
		            for (CategoryNode node : record.children) {
		                addNodeRows(node, 2, margin, incomeColor, expenseColor, planned, type, progressEnabled);
				        if (node.children.size() > 0) {
				            for (CategoryNode child : node.children) {
				                addNodeRows(child, 3, margin, incomeColor, expenseColor, planned, type, progressEnabled);
						        if (child.children.size() > 0) {
						            for (CategoryNode kid : child.children) {
						                addNodeRows(kid, 4, margin, incomeColor, expenseColor, planned, type, progressEnabled);
						            }
						        }
				            }
				        }
		            }
		        }
		    }

		    // extra bottom padding after the last row of the first pass
		    if (holders.size() > 0) {
		        // The last row of the planned pass gets a bottom padding of three margins to
		        // separate it from the next pass. Nothing is padded when the pass produced no
		        // rows.
		        View v = holders.get(holders.size() - 1).view;
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getRight(),
						margin * 3);
		    }
		    // second pass: remaining rows
		    planned = false;
			// The second pass visits the same nodes for the paid and income side, so mixed nodes
			// appear once in each pass.
			for (CategoryNode record : records) {

		        addNodeRows(record, 1, margin, incomeColor, expenseColor, planned, type, progressEnabled);
		        if (record.children.size() > 0) {
		            for (CategoryNode node : record.children) {
		                addNodeRows(node, 2, margin, incomeColor, expenseColor, planned, type, progressEnabled);
				        if (node.children.size() > 0) {
				            for (CategoryNode child : node.children) {
				                addNodeRows(child, 3, margin, incomeColor, expenseColor, planned, type, progressEnabled);
						        if (child.children.size() > 0) {
						            for (CategoryNode kid : child.children) {
						                addNodeRows(kid, 4, margin, incomeColor, expenseColor, planned, type, progressEnabled);
						            }
						        }
				            }
				        }
		            }
		        }
		    }

			// The balance item is added first; in the mixed case the two side items are inserted
			// before it.
			CardItem bottomBar = new CardItem();
            items.add(bottomBar);


			// barColor on these items is used as a 0 to 100 progress value, not a colour resource.
			bottomBar.barColor = 0;
			// One-sided cards colour the balance by their side; mixed cards pick the colour by the
			// sign of the balance.
			if (type == 1) {
				bottomBar.title = AppUtils.fromHtml(AppUtils.colorizeHtml(incomeColor, MoneyFormat.formatMoneyAmount(totalBalance)));
            } else if (type == 2) {
				bottomBar.title = AppUtils.fromHtml(AppUtils.colorizeHtml(expenseColor, MoneyFormat.formatMoneyAmount(totalBalance)));
            } else {
                if (BigDecimal.ZERO.compareTo(totalBalance) <= 0) {
					bottomBar.title = AppUtils.fromHtml(AppUtils.colorizeHtml(incomeColor, MoneyFormat.formatMoneyAmount(totalBalance)));
                } else {
					bottomBar.title = AppUtils.fromHtml(AppUtils.colorizeHtml(expenseColor, MoneyFormat.formatMoneyAmount(totalBalance)));
                }

		        // Each item is inserted at index 0, so the final order is receivable, payable,
		        // then the balance.
		        CardItem payableBar = new CardItem();
        		items.add(0, payableBar);

		        CardItem receivableBar = new CardItem();
				items.add(0, receivableBar);

				// While the period is running, the receivable item starts red. The toggle below
				// turns that red into no colour.
				if (progressEnabled) {
				    receivableBar.backgroundColor = R.color.budget_start_red;
				}

				// The receivable title shows the summed expense budgets and the payable title
				// shows the summed income budgets.
				receivableBar.title = AppUtils.fromHtml(AppUtils.colorizeHtml(incomeColor, MoneyFormat.formatMoneyAmount(totalProgress)));
				payableBar.title = AppUtils.fromHtml(AppUtils.colorizeHtml(expenseColor, MoneyFormat.formatMoneyAmount(totalBudget)));


				BigDecimal totalIncome = MoneyFormat.fromCents(totalPaid);

				BigDecimal totalExpense = MoneyFormat.fromCents(totalUnpaid);

		        // The bar value is the truncated percentage of the budget side already covered. A
		        // zero budget gives 0 instead of dividing by zero. Example: 200 against 800 gives
		        // 25.
		        if (totalProgress.compareTo(BigDecimal.ZERO) != 0) {
					receivableBar.barColor = totalExpense.divide(totalProgress, 5, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).intValue();
                } else {
                    receivableBar.barColor = 0;
                }
                if (totalBudget.compareTo(BigDecimal.ZERO) != 0) {
					payableBar.barColor = totalIncome.divide(totalBudget, 5, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).intValue();
                } else {
                    payableBar.barColor = 0;
                }
                // Values of 100 or more are clamped to a full bar and get a red background.
                if (receivableBar.barColor >= 100) {
                    receivableBar.barColor = 100;
                    receivableBar.backgroundColor = R.color.budget_start_red;
                }
				if (payableBar.barColor >= 100) {
                    payableBar.barColor = 100;
				    payableBar.backgroundColor = R.color.budget_start_red;
				}


				// Remaining amount on each side; it goes negative once a side is exceeded.
				BigDecimal totalIncomeDelta = totalProgress.subtract(totalExpense);
				BigDecimal totalExpenseDelta = totalBudget.subtract(totalIncome);
                // Percent mode shows the clamped bar values; otherwise each item shows covered and
                // remaining amounts separated by a slash.
                if (getShowPercents()) {
					receivableBar.value = AppUtils
                            .fromHtml(receivableBar.barColor + "%");
					payableBar.value = AppUtils
                            .fromHtml(payableBar.barColor + "%");
                } else {
					receivableBar.value = AppUtils
                            .fromHtml(MoneyFormat.formatMoneyAmount(totalExpense) + "/"
                                    + MoneyFormat.formatMoneyAmount(totalIncomeDelta));
					payableBar.value = AppUtils
                            .fromHtml(MoneyFormat.formatMoneyAmount(totalIncome) + "/"
                                    + MoneyFormat.formatMoneyAmount(totalExpenseDelta));
		        }

		        // The receivable side inverts red and no colour, like planned rows. Orange set
		        // below overrides the result.
		        receivableBar.backgroundColor = toggleRedColor(receivableBar.backgroundColor);
				if (progressEnabled) {
					// Pace uses the same elapsed and remaining day counts as addProgressRow.
					long end = Math.min(periodEnd, System.currentTimeMillis());
					long daysSpent = AppUtils.daysBetween(periodStart, end);

					BigDecimal keepPaceReceivable = BigDecimal.ZERO; // daily pace

					if (daysSpent > 0) {
						keepPaceReceivable = totalExpense.divide(BigDecimal.valueOf(daysSpent), 3, RoundingMode.HALF_UP);
					}

					long daysLeft = AppUtils.daysBetween(periodStart, periodEnd) - daysSpent;

					BigDecimal maxPaceReceivable = BigDecimal.ZERO;
					if (daysLeft > 0) {
						maxPaceReceivable = totalIncomeDelta.divide(BigDecimal.valueOf(daysLeft), 3, RoundingMode.HALF_UP);
					}

					// The receivable item turns orange when its current daily rate is below the
					// rate needed to cover the rest in the remaining days.
					if (keepPaceReceivable.compareTo(maxPaceReceivable) < 0) {
		                receivableBar.backgroundColor = R.color.budget_start_orange;
		            }
		            // payable side pace
					keepPaceReceivable = BigDecimal.ZERO; // daily pace

					if (daysSpent > 0) {
						keepPaceReceivable = totalIncome.divide(BigDecimal.valueOf(daysSpent), 3, RoundingMode.HALF_UP);
					}

					maxPaceReceivable = BigDecimal.ZERO;

					if (daysLeft > 0) {
						maxPaceReceivable = totalExpenseDelta.divide(BigDecimal.valueOf(daysLeft), 3, RoundingMode.HALF_UP);
					}

					// The payable item turns orange when its current daily rate is above the rate
					// the remaining income budget allows.
					if (maxPaceReceivable.compareTo(keepPaceReceivable) < 0) {
						payableBar.backgroundColor = R.color.budget_start_orange;
					}
				}

		    }


            // The balance bar is computed only with progress shown and a positive balance.
            // Example: progress 150 against balance 300 gives 50 and the text 50%.
            if (isShowProgress()) {
                if (BigDecimal.ZERO.compareTo(totalBalance) < 0) {
                    bottomBar.barColor = MoneyFormat.fromCents(totalSummaryProgress)
                            .divide(totalBalance, 5, BigDecimal.ROUND_HALF_UP)
                            .multiply(new BigDecimal(100)).intValue();
					bottomBar.value = AppUtils.fromHtml(bottomBar.barColor
                            + "%");

				    if (bottomBar.barColor >= 100) {
		                bottomBar.barColor = 100;
		                bottomBar.backgroundColor = R.color.budget_start_red;
		            }
		        }
		    }

		    // Covered and remaining parts of the balance, used for the slash text and for pace.
		    BigDecimal amountLdelta = MoneyFormat.fromCents(totalSummaryProgress);
			BigDecimal amountRdelta = totalBalance.subtract(amountLdelta);

            // Amount mode overwrites any percent text. In percent mode the value is left unset
            // when the bar was not computed.
            if (!getShowPercents()) {
				bottomBar.value = AppUtils.fromHtml(MoneyFormat.formatMoneyAmount(amountLdelta)
						+ "/" + MoneyFormat.formatMoneyAmount(amountRdelta));
            }

			// The balance turns orange when the current daily rate exceeds the rate that would use
			// up the remaining balance by the period end.
			if (progressEnabled) {
				long end = Math.min(periodEnd, System.currentTimeMillis());
				long daysSpent = AppUtils.daysBetween(periodStart, end);

				BigDecimal keepPace = BigDecimal.ZERO; // pace

				if (daysSpent > 0) {
					keepPace = amountLdelta.divide(BigDecimal.valueOf(daysSpent), 3, RoundingMode.HALF_UP);
				}

				long daysLeft = AppUtils.daysBetween(periodStart, periodEnd) - daysSpent;

				BigDecimal maxPace = BigDecimal.ZERO;

				if (daysLeft > 0) {
					maxPace = amountRdelta.divide(BigDecimal.valueOf(daysLeft), 3, RoundingMode.HALF_UP);
		        }

		        if (maxPace.compareTo(keepPace) < 0) {
		            bottomBar.backgroundColor = R.color.budget_start_orange;
		        }
		    }
			// Except on income-only cards, red and no colour are swapped for the balance item, as
			// for planned rows.
			if (type != 2) {
                bottomBar.backgroundColor = toggleRedColor(bottomBar.backgroundColor);
            }
    }

    /**
     * Marks this card as showing financial data.
     */
    @Override
    public boolean isFinanceCard() {
        return true;
    }

    /**
     * On by default; listing the budget under B4 makes transaction sums without a matching leaf
     * stop counting toward their parent categories.
     */
    public boolean getIncludeNonCategories() {
        if (includeNonCategories == null) {
			String lines = BaseActivity.getDefaultPrefs().getString("B4", "");
			List<String> reports = host.splitKeys(lines);
            includeNonCategories = !reports.contains(budgetId);
        }
        return includeNonCategories;
    }
}
